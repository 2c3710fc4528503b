/*
 * The sign-in service's base URL is the system property when set. Otherwise it is the staging or
 * production address, chosen by a setting read on each client() call. fetchAccount reads the
 * profile from that base URL. After a handled callback, a logout, a switch or a scheduled refresh,
 * shareActive gets the first account's id token. It refreshes the token when needed and hands it,
 * or null when there is no account, to IntellijPreferenceManager.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.OAuthToken
import com.jetbrains.toolbox.accounts.PendingLogin
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.fetchJson
import com.jetbrains.toolbox.accounts.oauth.client.OAuthAccountProvider
import com.jetbrains.toolbox.accounts.string
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.StatisticsManager
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Overrides the sign-in service's base URL, e.g. to point a run at a stand-in. */
const val ACCOUNT_URL_PROPERTY = "toolbox.account.url"
private const val PRODUCTION_URL = "https://account.vendor.example"
private const val STAGING_URL = "https://account.stgn.vendor.example"
/**
 * complete compares incoming callbacks with this URI up to the '?'.
 */
private const val REDIRECT_URI = "jetbrains://toolbox/login/account"

/** The JetBrains Account; the active account is the first, and its login is shared with the IDEs. */
class JetBrainsAccountProviderImpl(
  private val settingsManager: SettingsManager,
  private val intellijPreferenceManager: IntellijPreferenceManager,
  notifications: Notifications,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
  private val clientProvider: ClientProvider,
  keychain: KeychainImpl,
  downloadManager: DownloadManager,
  osIntegrationManager: OSIntegrationManager,
  @Suppress("UNUSED_PARAMETER") progressManager: ProgressManager,
  @Suppress("UNUSED_PARAMETER") timeProvider: TimeProvider,
) : OAuthAccountProvider<JetBrainsAccount>(keychain, downloadManager, osIntegrationManager, notifications),
  JetBrainsAccountProvider {
  /**
   * Key in the account list file and part of the keychain service name.
   */
  override val id = "jba"
  override val displayName = "JetBrains Account"
  override val accountSerializer = JetBrainsAccount.serializer()
  /**
   * Eagerly started, so value tracks the first account even with no collectors.
   */
  override val activeAccount = accounts.map { it.firstOrNull() }.stateIn(this, SharingStarted.Eagerly, null)

  /**
   * The property wins over the setting; both are read on each call, so a change applies to the
   * next login or refresh.
   */
  private fun client() = clientProvider.client(
    System.getProperty(ACCOUNT_URL_PROPERTY)
      ?: if (settingsManager.settings.value.internal.useStaging) STAGING_URL else PRODUCTION_URL,
    "/oauth/authorize", "/oauth/token", REDIRECT_URI, "openid offline_access")

  /**
   * Every account uses the current base URL; none is stored with the account.
   */
  override fun client(account: JetBrainsAccount) = client()

  override suspend fun initiateLogin() = startLogin(client())

  override suspend fun fetchAccount(login: PendingLogin, token: OAuthToken): JetBrainsAccount {
    // A profile without an id fails the login; a missing email or name becomes empty.
    val profile = fetchJson("${login.client.baseUrl}/profile", token.secure)
    return JetBrainsAccount(
      profile.string("id") ?: errorResult("No id in the profile"),
      profile.string("email").orEmpty(),
      profile.string("name").orEmpty())
  }

  override fun launchWithSession(block: suspend CoroutineScope.() -> Unit) {
    // Runs in this provider's scope with a new download session in the context, so block may call
    // token-dependent code.
    launch(downloadManager.createSession(), block = block)
  }

  /**
   * Shares whenever the callback was claimed, which includes a login that failed inside complete.
   */
  override suspend fun handleLoginCallback(url: URI) = super.handleLoginCallback(url).also { if (it) shareActive() }

  override suspend fun logout(id: String) {
    super.logout(id)
    shareActive()
  }

  override suspend fun switchAccount(id: String) {
    // sortedByDescending on a Boolean puts the match first and keeps the others in order, so [a,
    // b, c] with c gives [c, a, b]. An unknown id leaves the order as it is.
    mutableAccounts.update { accounts -> accounts.sortedByDescending { it.id == id } }
    shareActive()
  }

  /**
   * The scheduled refresh only re-shares the active login, refreshing its token on the way.
   */
  override suspend fun refreshTokens() = shareActive()

  private suspend fun shareActive() {
    // Failures are logged, not thrown, so callers and the scheduler go on.
    try {
      val idToken = accounts.value.firstOrNull()?.let {
        withContext(downloadManager.createSession()) { token(it).idToken }
      }
      intellijPreferenceManager.shareLogin(idToken)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      Logger.warn(t, "Failed to share the login with the IDEs")
    }
  }
}
