/*
 * A Space service backed by the Space account provider. Each account maps to one instance carrying
 * its domain, name and instance URL, and the list is kept as a state flow in the provider's scope.
 * Connecting passes the configured URL through the verifier and hands the verifier's result, not
 * the raw URL, to the provider to start the login.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

const val SPACE_SERVICE_ID = "space"

/** Its instances are the Space accounts; connecting checks the URL and opens the instance's sign-in page. */
internal class SpaceServiceImpl(
  private val spaceAccountProvider: SpaceAccountProviderImpl,
  private val verifier: SpaceInstanceVerifier,
) : SpaceService {
  override val id = SPACE_SERVICE_ID
  override val info = MutableStateFlow(ServiceInfo(id, "Space"))
  override val requiresLogin = true
  /**
   * Collected eagerly with spaceAccountProvider as the coroutine scope, so the list follows the
   * accounts for as long as that scope lives. It is empty until the first account list arrives.
   */
  override val serviceInstances = spaceAccountProvider.accounts
    .map { accounts -> accounts.map { SpaceServiceInstance(it.domain, it.name, it.instanceUrl) } }
    .stateIn(spaceAccountProvider, SharingStarted.Eagerly, emptyList())

  /**
   * The config must be a SpaceServiceConfig, or the cast throws. Verification finishes before
   * initiateLogin is called.
   */
  override suspend fun connect(config: ServiceConfig) =
    spaceAccountProvider.initiateLogin(verifier.verify((config as SpaceServiceConfig).url))
}
