/*
 * startLogin stores one PendingLogin and opens its URL. Both the browser callback and
 * completeLogin end in complete. complete checks the redirect URI and state, clears the pending
 * login, then exchanges the code inside a download session. It next asks the subclass for the
 * account, saves the token, puts the account first and emits LoggedIn. Later, token reads the
 * saved token and refreshes it through the subclass's client(account), writing it back when it
 * changed.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.LoginConfig
import com.jetbrains.toolbox.accounts.OAuthToken
import com.jetbrains.toolbox.accounts.PendingLogin
import com.jetbrains.toolbox.accounts.queryParameter
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Accounts signed in through the browser: the login opens the service's page, its `jetbrains://` callback brings
 * the code; the newest login comes first. Tokens are kept in the keychain under the account's id.
 */
abstract class OAuthAccountProvider<A : Account>(
  private val keychain: KeychainImpl,
  protected val downloadManager: DownloadManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val notifications: Notifications,
) : AccountProvider<A>, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  /**
   * Subclasses change the list through this; others see only the read-only accounts.
   */
  protected val mutableAccounts = MutableStateFlow<List<A>>(emptyList())
  override val accounts: StateFlow<List<A>> = mutableAccounts
  /**
   * There is no replay, so events emitted while nobody collects are dropped; up to 16 can wait for
   * slow collectors before emit suspends.
   */
  private val events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16)
  override val authEvent: Flow<AuthEvent> = events

  /**
   * Volatile, so a login started or cancelled on one thread is seen by a callback handled on
   * another.
   */
  @Volatile
  private var pending: PendingLogin? = null

  /**
   * For id "jba" this gives "toolbox.jba".
   */
  private val keychainService get() = "toolbox.$id"

  /** The account the new [token] belongs to. */
  protected abstract suspend fun fetchAccount(login: PendingLogin, token: OAuthToken): A

  protected abstract fun client(account: A): ClientProvider.OAuthClient

  /**
   * Replaces the list outright. The change reaches accounts, so AccountManagerImpl writes it to
   * the file.
   */
  override fun restore(accounts: List<A>) {
    mutableAccounts.value = accounts
  }

  /**
   * Only the newest login is kept. A callback for an earlier login then fails the state check and
   * returns false.
   */
  protected fun startLogin(client: ClientProvider.OAuthClient) {
    val login = client.newLogin()
    pending = login
    osIntegrationManager.openUrl(login.url)
  }

  fun cancelLogin() {
    pending = null
  }

  /**
   * A browser callback, so manual is false.
   */
  override suspend fun handleLoginCallback(url: URI) = complete(url, manual = false)

  /** Completes the pending login with the [code] the user copied from the sign-in page; false when none is pending. */
  suspend fun completeLogin(code: String) =
    pending?.let {
      // Builds the URL the browser would have brought, so both paths share complete. The code is
      // encoded here and decoded again by queryParameter.
      complete(
        URI("${it.client.redirectUri}?state=${it.state}&code=${URLEncoder.encode(code, Charsets.UTF_8)}"),
        manual = true
      )
    } ?: false

  private suspend fun complete(url: URI, manual: Boolean): Boolean {
    val login = pending?.takeIf {
      // Both the redirect URI before '?' and the state must match. Otherwise false, so
      // AccountManagerImpl offers the URL to the next provider.
      url.toString().substringBefore('?') == it.client.redirectUri && url.queryParameter("state") == it.state
    } ?: return false
    // Cleared before any network work, so a repeated callback with the same state returns false
    // instead of exchanging twice.
    pending = null
    try {
      val account = withContext(downloadManager.createSession()) {
        // The server's error parameter becomes the failure message when there is no code.
        val code = url.queryParameter("code") ?: errorResult(url.queryParameter("error") ?: "No code in the callback")
        val token = login.client.exchange(login, code)
        fetchAccount(login, token).also { saveToken(it.id, token) }
      }
      // A login of A over [B, A] gives [A, B]; an old entry with the same id is dropped.
      mutableAccounts.update { listOf(account) + it.filter { old -> old.id != account.id } }
      events.emit(AuthEvent.LoggedIn(this, account, LoginConfig(manual)))
    }
    catch (e: CancellationException) {
      // Rethrown, so cancellation spreads and is not reported as a failed login.
      throw e
    }
    catch (t: Throwable) {
      // Any other failure is logged, shown to the user and emitted as LoginFailed.
      Logger.error(t, "Sign-in to $displayName failed")
      notifications.showInfoMessage(i18n.tra("Failed to sign in to {{account}}", "account" to displayName))
      events.emit(AuthEvent.LoginFailed(this, t.message ?: t.toString()))
    }
    // True even after a failure, since the URL belonged to this login.
    return true
  }

  open suspend fun logout(id: String) {
    // An unknown id changes nothing and emits nothing.
    val account = accounts.value.find { it.id == id } ?: return
    mutableAccounts.update { it - account }
    keychain.setPassword(keychainService, id, null)
    events.emit(AuthEvent.LoggedOut(this, account))
  }

  /** A token that is good for now; needs a download session in the context. */
  protected suspend fun token(account: A): OAuthToken {
    // The token is kept as its JSON form; an account with no saved token fails here.
    val saved = keychain.getPassword(keychainService, account.id)
      ?.let { Json.decodeFromString(OAuthToken.serializer(), it) }
      ?: errorResult("No token for ${account.id} of $displayName")
    // Written back only when refresh returned a different token, so a still-valid token causes no
    // keychain write.
    return client(account).refresh(saved).also { if (it != saved) saveToken(account.id, it) }
  }

  private fun saveToken(accountId: String, token: OAuthToken) =
    keychain.setPassword(keychainService, accountId, Json.encodeToString(OAuthToken.serializer(), token))
}
