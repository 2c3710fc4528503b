/*
 * Construction runs in a fixed order. First the keychain fixer runs. Then the saved JSON object is
 * read and each provider whose id has an entry is restored from it. Next a coroutine starts that
 * writes every provider's accounts back to the file. Last, a token refresh task is scheduled.
 * Login callbacks are offered to the providers in list order.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.readJsonFile
import com.jetbrains.toolbox.settingsJson
import com.jetbrains.toolbox.writeJsonFile
import java.io.File
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Keeps every provider's accounts in [accountsFile] (one list per provider id), hands `jetbrains://` login
 * callbacks to the provider that began the login, and refreshes tokens now and then.
 */
class AccountManagerImpl(
  private val accountsFile: File,
  windowsKeychainFixer: WindowsKeychainFixer,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  override val providers: List<AccountProvider<*>>,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
) : AccountManager, ProtocolHandler, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
  /**
   * One flow of every provider's events, as each one emits them.
   */
  override val authEvent = providers.map { it.authEvent }.merge()

  init {
    windowsKeychainFixer.fix()
    // An empty object is passed as the default, so a provider with no entry keeps its starting
    // list.
    val saved = readJsonFile(accountsFile, JsonObject.serializer(), JsonObject(emptyMap()))
    providers.forEach { provider ->
      saved[provider.id]?.let {
        // A provider whose entry fails to decode is logged and skipped; the others still load.
        runCatching { provider.load(it) }
          .onFailure { Logger.error(it, "Failed to read the accounts of ${provider.id}") }
      }
    }
    launch {
      // StateFlows hold a value from the start, so combine emits at once and then after each
      // change to any provider's list. It is launched after loading, so the first write already
      // holds the restored accounts.
      combine(providers.map { it.accounts }) { JsonObject(providers.associate { it.id to it.save() }) }
        .collect { writeJsonFile(accountsFile, JsonObject.serializer(), it) }
    }
    // Every 10 minutes the providers refresh one after another in list order.
    backgroundTaskScheduler.schedule("Token refresh", 10.minutes) { providers.forEach { it.refreshTokens() } }
  }

  /**
   * any stops at the first provider that claims the URL; false when none does.
   */
  override suspend fun handle(url: URI) = providers.any { it.handleLoginCallback(url) }

  /**
   * The generic receiver ties the list serializer to the provider's own account type.
   */
  private fun <A : Account> AccountProvider<A>.load(json: JsonElement) =
    restore(settingsJson.decodeFromJsonElement(ListSerializer(accountSerializer), json))

  private fun <A : Account> AccountProvider<A>.save() =
    settingsJson.encodeToJsonElement(ListSerializer(accountSerializer), accounts.value)
}
