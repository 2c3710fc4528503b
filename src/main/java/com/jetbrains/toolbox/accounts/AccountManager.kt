package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Unique within a provider: tokens are kept under it and a repeated login replaces the account
 * with the same id.
 */
interface Account {
  val id: String
}

/** A sign-in service and the accounts signed in to it. */
interface AccountProvider<A : Account> : CoroutineScope {
  /** Its key in the account list file. */
  val id: String
  val displayName: String
  val accounts: StateFlow<List<A>>
  val authEvent: Flow<AuthEvent>
  /**
   * Writes and reads this provider's accounts in the account list file.
   */
  val accountSerializer: KSerializer<A>
  /** Takes the accounts kept from the last run. */
  fun restore(accounts: List<A>)
  /** Completes the login that [url] is the callback of; false when it is no callback of this provider's. */
  suspend fun handleLoginCallback(url: URI): Boolean
  /** Runs now and then with a download session in the context. */
  suspend fun refreshTokens()
}

/** How a login came about: [manual] when the user entered the code by hand, not the browser through the callback. */
data class LoginConfig(val manual: Boolean)

/**
 * The events of every provider are merged into AccountManager.authEvent.
 */
sealed interface AuthEvent {
  data class LoggedIn(val provider: AccountProvider<*>, val account: Account, val config: LoginConfig) : AuthEvent
  data class LoggedOut(val provider: AccountProvider<*>, val account: Account) : AuthEvent
  data class LoginFailed(val provider: AccountProvider<*>, val message: String) : AuthEvent
}

/** An access token and its type, as sent in an Authorization header. */
data class SecureAccountToken(val tokenType: String, val accessToken: String)

@Serializable
data class JetBrainsAccount(override val id: String, val email: String, val fullName: String) : Account

/** [name] is the organization's. */
@Serializable
data class SpaceAccount(
  override val id: String,
  val domain: String,
  val instanceUrl: String,
  val name: String
) : Account

@Serializable
data class ToolboxEnterpriseAccount(override val id: String, val email: String, val serverUrl: String) : Account

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount> {
  val activeAccount: StateFlow<JetBrainsAccount?>
  fun launchWithSession(block: suspend CoroutineScope.() -> Unit)
  suspend fun initiateLogin()
  suspend fun logout(id: String)
  suspend fun switchAccount(id: String)
}

interface SpaceAccountProvider : AccountProvider<SpaceAccount> {
  suspend fun getToken(accountId: String): SecureAccountToken
  fun cancelLogin()
  suspend fun completeLogin(code: String): Boolean
}

interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {
  val activeAccount: StateFlow<ToolboxEnterpriseAccount?>
  suspend fun initiateLogin(config: TbeMachineConfig)
  /** Needs a download session in the context. */
  suspend fun getToken(accountId: String): SecureAccountToken
}

/** The accounts of every provider: Space, the account service and the enterprise server. */
interface AccountManager {
  val providers: List<AccountProvider<*>>
  val authEvent: Flow<AuthEvent>
}

/**
 * single() throws unless exactly one provider of the type is in providers, so each must be
 * registered once.
 */
val AccountManager.jba: JetBrainsAccountProvider get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()
val AccountManager.space: SpaceAccountProvider get() = providers.filterIsInstance<SpaceAccountProvider>().single()
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
  get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()
