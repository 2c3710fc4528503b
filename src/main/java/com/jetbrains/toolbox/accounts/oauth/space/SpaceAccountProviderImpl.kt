/*
 * Each account keeps its instance URL, and a client is made for that instance on demand.
 * initiateLogin starts a login against the given instance, and SpaceDetailsProvider builds the
 * account once the code is exchanged. getToken finds the account by id and returns a token
 * refreshed when needed. refreshTokens does nothing, so refreshing happens only through getToken.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthToken
import com.jetbrains.toolbox.accounts.PendingLogin
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.OAuthAccountProvider
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * Shared by every instance; complete tells pending logins apart by state.
 */
private const val REDIRECT_URI = "jetbrains://toolbox/login/space"

/** Accounts of Space instances, one for each instance signed in to. */
class SpaceAccountProviderImpl(
  private val clientProvider: ClientProvider,
  keychain: KeychainImpl,
  downloadManager: DownloadManager,
  osIntegrationManager: OSIntegrationManager,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
  notifications: Notifications,
  @Suppress("UNUSED_PARAMETER") timeProvider: TimeProvider,
  private val spaceDetailsProvider: SpaceDetailsProvider,
) : OAuthAccountProvider<SpaceAccount>(keychain, downloadManager, osIntegrationManager, notifications),
  SpaceAccountProvider {
  override val id = "space"
  override val displayName = "Space"
  override val accountSerializer = SpaceAccount.serializer()

  private fun client(instanceUrl: String) =
    clientProvider.client(instanceUrl, "/oauth/auth", "/oauth/token", REDIRECT_URI, "**")

  /**
   * Refreshes go to the account's own instance.
   */
  override fun client(account: SpaceAccount) = client(account.instanceUrl)

  /** [instanceUrl] as SpaceInstanceVerifier returns it. */
  fun initiateLogin(instanceUrl: String) = startLogin(client(instanceUrl))

  override suspend fun fetchAccount(login: PendingLogin, token: OAuthToken) =
    spaceDetailsProvider.fetchAccount(login.client.baseUrl, token.secure)

  override suspend fun getToken(accountId: String) =
    token(accounts.value.find { it.id == accountId } ?: errorResult("No Space account $accountId")).secure

  /**
   * Left empty; tokens refresh only when getToken asks.
   */
  override suspend fun refreshTokens() {}
}
