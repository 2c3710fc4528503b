/*
 * A Datalore service whose only instance is one object, present while the stored flag
 * dataloreConnected is true. markConnected sets the flag in storage and then recomputes the
 * instances. connect opens the Datalore page through the config's OS integration and then marks
 * the service connected.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The id that the service manager and the migration use to find this service.
 */
const val DATALORE_SERVICE_ID = "datalore"
private const val DATALORE_URL = "https://links.example/datalore"

data object DataloreServiceInstance : ServiceInstance

/** Datalore opens in the browser; once opened (or migrated from the tool list) it counts as connected. */
class DataloreServiceImpl(private val storageManager: StorageManager) : Service {
  override val id = DATALORE_SERVICE_ID
  override val info = MutableStateFlow(ServiceInfo(id, "Datalore"))
  override val requiresLogin = false
  /**
   * Read from storage once, at construction. After that only markConnected refreshes it, so a flag
   * changed in storage by other code shows up here only after that call.
   */
  override val serviceInstances = MutableStateFlow(instances())

  private fun instances() =
    if (storageManager.storage.value.dataloreConnected) listOf<ServiceInstance>(DataloreServiceInstance)
    else emptyList()

  fun markConnected() {
    storageManager.storage.update { it.copy(dataloreConnected = true) }
    // Must come after the storage update, because instances() reads the flag back from storage.
    serviceInstances.value = instances()
  }

  /**
   * The config must be a DataloreServiceConfig; any other type makes the cast throw.
   */
  override suspend fun connect(config: ServiceConfig) {
    (config as DataloreServiceConfig).osIntegration.openUrl(DATALORE_URL)
    markConnected()
  }
}
