package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager
import kotlinx.coroutines.flow.StateFlow

/** A service the app connects to, such as Space or Datalore; its description comes from the feed. */
interface Service {
  val id: String
  val info: StateFlow<ServiceInfo>
  val serviceInstances: StateFlow<List<ServiceInstance>>
  val requiresLogin: Boolean
}

/** One connected instance of a service. */
interface ServiceInstance

/** What connecting to a service needs. */
interface ServiceConfig

interface SpaceService : Service {
  override val serviceInstances: StateFlow<List<SpaceServiceInstance>>
}

/** A Space organization the user is signed in to: [name] is shown, [domain] identifies it. */
data class SpaceServiceInstance(val domain: String, val name: String, val instanceUrl: String) : ServiceInstance

class DataloreServiceConfig(val osIntegration: OSIntegrationManager) : ServiceConfig
