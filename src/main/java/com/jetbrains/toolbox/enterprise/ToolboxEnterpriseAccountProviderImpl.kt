/*
 * Signs in to an enterprise server with OAuth, through the OAuthAccountProvider base.
 * initiateLogin builds a client for the config's server URL. Once a token arrives, fetchAccount
 * reads the server's profile and builds the account, keyed by the profile id and remembering the
 * server. getToken finds a stored account by id and returns its token's secure value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthToken
import com.jetbrains.toolbox.accounts.PendingLogin
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.fetchJson
import com.jetbrains.toolbox.accounts.oauth.client.OAuthAccountProvider
import com.jetbrains.toolbox.accounts.string
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The OAuth redirect back into the app through the jetbrains protocol.
 */
private const val REDIRECT_URI = "jetbrains://toolbox/login/enterprise"

/** The account on the enterprise server; the active account is the first. */
class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: KeychainImpl,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  @Suppress("UNUSED_PARAMETER") timeProvider: TimeProvider,
  @Suppress("UNUSED_PARAMETER") enterpriseConfigManager: EnterpriseConfigManager,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
  private val clientProvider: ClientProvider,
) : OAuthAccountProvider<ToolboxEnterpriseAccount>(keychain, downloadManager, osIntegrationManager, notifications),
  ToolboxEnterpriseAccountProvider {
  override val id = "tbe"
  override val displayName = "Toolbox Enterprise"
  override val accountSerializer = ToolboxEnterpriseAccount.serializer()
  /**
   * Eagerly starts collecting at once in the provider's own scope, so value is current before
   * anyone subscribes; it is null while there are no accounts.
   */
  override val activeAccount = accounts.map { it.firstOrNull() }.stateIn(this, SharingStarted.Eagerly, null)

  /**
   * Endpoint paths are relative to serverUrl. Under OpenID Connect, offline_access asks for a
   * refresh token.
   */
  private fun client(serverUrl: String) =
    clientProvider.client(serverUrl, "/oauth/authorize", "/oauth/token", REDIRECT_URI, "openid offline_access")

  /**
   * Uses the server saved in the account rather than the config in force.
   */
  override fun client(account: ToolboxEnterpriseAccount) = client(account.serverUrl)

  override suspend fun initiateLogin(config: TbeMachineConfig) = startLogin(client(config.tbeServerUrl))

  override suspend fun fetchAccount(login: PendingLogin, token: OAuthToken): ToolboxEnterpriseAccount {
    // Asks the server the login was started against.
    val profile = fetchJson("${login.client.baseUrl}/api/profile", token.secure)
    // A profile without an id fails the sign-in; a missing email becomes empty.
    return ToolboxEnterpriseAccount(
      profile.string("id") ?: errorResult("No id in the profile"),
      profile.string("email").orEmpty(),
      login.client.baseUrl
    )
  }

  /**
   * An unknown id throws rather than returning null.
   */
  override suspend fun getToken(accountId: String) =
    token(accounts.value.find { it.id == accountId } ?: errorResult("No enterprise account $accountId")).secure

  override suspend fun refreshTokens() {}
}
