package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow

/** A part the code under test is handed: each call answers from [answers] by method name, any other fails. */
inline fun <reified T> notUsed(vararg answers: Pair<String, Any?>): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args[0]
      "hashCode" -> System.identityHashCode(proxy)
      else -> answers.toMap().let { if (method.name in it) it[method.name] else error("${method.name} not used") }
    }
  } as T

/** Passed through by the settings manager and never called by it. */
val unusedShellScripts: OsShellScriptsManager = object : OsShellScriptsManager {
  override val defaultPath get() = error("not used")
  override fun shellScriptsLocation(settings: SelfSettings) = error("not used")
  override fun validateShellPath(path: String) = error("not used")
}

/** No one is signed in. */
val noAccounts: AccountManager = object : AccountManager {
  override val providers = emptyList<AccountProvider<*>>()
  override val authEvent = emptyFlow<AuthEvent>()
}

/** No enterprise configuration is in force. */
val noEnterpriseConfig: EnterpriseConfigManager = object : EnterpriseConfigManager,
  CoroutineScope by CoroutineScope(EmptyCoroutineContext) {
  override val solidConfig = MutableStateFlow<TbeMachineConfig?>(null)
  override val configPath: Path? = null
  override fun accept(config: TbeMachineConfig) {}
}
