/*
 * Holds the given services and merges their instance flows into one list that its own supervisor
 * scope keeps eagerly. Each time the remote feed emits, every service whose id appears in it gets
 * that entry as its info. Lookup is a linear search by id. Connecting with an unknown id goes to
 * errorResult instead of reaching any service.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The services, their descriptions taken from the feed. */
class ServiceManagerImpl(
  override val services: List<Service>,
  remoteApplications: RemoteApplications,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
  @Suppress("UNUSED_PARAMETER") backgroundTaskScheduler: BackgroundTaskScheduler,
) : ServiceManager, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  /**
   * Flattens the lists in the order of the services, so [a1] and [b1, b2] give [a1, b1, b2]. The
   * state holds an empty list until the first combination.
   */
  override val serviceInstances = combine(services.map { it.serviceInstances }) {
    it.flatMap { instances -> instances }
  }
    .stateIn(this, SharingStarted.Eagerly, emptyList())

  init {
    launch {
      // Services missing from a feed keep the info they had last.
      remoteApplications.remoteFeed.collect { feed ->
        services.forEach { service -> feed.services.find { it.id == service.id }?.let { service.info.value = it } }
      }
    }
  }

  override fun getService(id: String) = services.find { it.id == id }

  override suspend fun connect(serviceId: String, config: ServiceConfig) =
    (getService(serviceId) ?: errorResult("No service $serviceId")).connect(config)
}
