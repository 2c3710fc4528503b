/*
 * Declares how the known services are reached: looking one up by id, one state flow of all their
 * instances, and connecting a service by id with a config.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager {
  val services: List<Service>
  /** The instances of every service together. */
  val serviceInstances: StateFlow<List<ServiceInstance>>
  fun getService(id: String): Service?
  suspend fun connect(serviceId: String, config: ServiceConfig)
}
