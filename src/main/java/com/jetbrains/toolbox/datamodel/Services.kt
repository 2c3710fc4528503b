package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A service the app connects to, such as Space or Datalore; its description comes from the feed. */
interface Service {
  val id: String
  /** Filled in from the feed. */
  val info: MutableStateFlow<ServiceInfo>
  val serviceInstances: StateFlow<List<ServiceInstance>>
  val requiresLogin: Boolean
  /**
   * The config type must fit the service; Space takes a SpaceServiceConfig, as the login link
   * handler passes.
   */
  suspend fun connect(config: ServiceConfig)
}

/** One connected instance of a service. */
interface ServiceInstance

/** What connecting to a service needs. */
interface ServiceConfig

interface SpaceService : Service {
  /**
   * Narrows the instances to Space instances.
   */
  override val serviceInstances: StateFlow<List<SpaceServiceInstance>>
}

/** A Space organization the user is signed in to: [name] is shown, [domain] identifies it. */
data class SpaceServiceInstance(val domain: String, val name: String, val instanceUrl: String) : ServiceInstance

/** [url] as the user gave it. */
class SpaceServiceConfig(val url: String) : ServiceConfig

/**
 * Datalore connects with OS integration rather than with a URL.
 */
class DataloreServiceConfig(val osIntegration: OSIntegrationManager) : ServiceConfig
