/*
 * Records feature-usage events through a logger whose on/off state comes from the statistics
 * setting. forceSend uploads the unsent log and, only on a 2xx answer, appends those events to the
 * sent log and trims them from the unsent one. Reading and trimming both happen under the logger's
 * lock. The add and log methods turn settings, tools, projects, accounts, performance and services
 * into logged states.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Events go to [eventLogPath] while the user allows statistics. A send posts them to the URL in the system property
 * `toolbox.statistics.url` or else the environment variable `TOOLBOX_STATISTICS_URL` (unset, the stand-in server's
 * `http://127.0.0.1:8765/statistics/upload`) and moves them to [sentEventLogPath].
 */
class JetBrainsAnalyticsImpl(
  deviceId: String,
  eventLogPath: String,
  sentEventLogPath: String,
  @Suppress("UNUSED_PARAMETER") progressManager: ProgressManager,
  val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  @Suppress("UNUSED_PARAMETER") storageManager: StorageManager,
  private val performanceMetrics: PerformanceMetricsImpl?,
  private val keychain: KeychainImpl,
) : JetBrainsAnalytics {
  override val logFilePath = eventLogPath

  /**
   * The logger starts enabled or disabled according to the statistics setting at construction;
   * enable changes it afterwards.
   */
  override val logger = FeatureUsageLogger(deviceId, File(eventLogPath))
    .apply { enabled = settingsManager.settings.value.statistics.enabled }

  private val sentEventLog = File(sentEventLogPath)

  /**
   * The system property is checked first, then the environment variable, then the built-in
   * default.
   */
  private val uploadUrl = System.getProperty("toolbox.statistics.url") ?: System.getenv("TOOLBOX_STATISTICS_URL")
    ?: "http://127.0.0.1:8765/statistics/upload"

  override val enabled get() = logger.enabled

  // The logger writes each event at once.
  override suspend fun flushEventLogFile() {}

  override suspend fun enable(enabled: Boolean) {
    logger.enabled = enabled
  }

  override suspend fun forceSend() {
    val events = withContext(Dispatchers.IO) {
      // Reads under the same lock that the trim below takes. A missing file yields null.
      synchronized(logger) { logger.eventLog.takeIf { it.exists() }?.readText() }
    }
    // Null or empty means nothing to send, so no request is made.
    if (events.isNullOrEmpty()) return
    val request = Request.Builder()
      .url(uploadUrl)
      .post(events.toRequestBody("application/x-ndjson".toMediaType()))
      .build()
    // Only IOException is caught here, and it leaves both logs untouched. Other exceptions
    // propagate to the caller.
    val code = try {
      downloadManager.createSession().client.newCall(request).await().use { it.code }
    } catch (e: IOException) {
      return Logger.warn(e, "Failed to send statistics to $uploadUrl")
    }
    // Any non-2xx answer leaves the unsent log whole, so the same events go out with the next
    // send.
    if (code !in 200..299) return Logger.warn { "Statistics upload to $uploadUrl answered $code" }
    withContext(Dispatchers.IO) {
      synchronized(logger) {
        sentEventLog.appendText(events)
        // Events logged during the upload stay for the next send.
        logger.eventLog.writeText(logger.eventLog.readText().removePrefix(events))
      }
    }
  }

  /**
   * Each tracked setting reduced to on or off. Rollback counts as on once channelHistory is 2 or
   * more, and a custom location as on when installLocation is set.
   */
  private fun SelfSettings.states() = mapOf(
    ToolboxSettingsField.AUTOUPDATE_TOOLBOX to update.installAutomatically,
    ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS to tools.updateAllAutomatically,
    ToolboxSettingsField.GLOBAL_HOTKEY to ui.hotkey.isNotEmpty(),
    ToolboxSettingsField.ROLLBACK to (channelHistory > 1),
    ToolboxSettingsField.AUTORUN to autostart,
    ToolboxSettingsField.SHELL_SCRIPTS to shellScripts.enabled,
    ToolboxSettingsField.CUSTOM_LOCATION to (installLocation != null),
  )

  /** Every setting's state, or with [includeChangedSettings] those that differ from [availableSettings]. */
  override fun addSettingsStates(
    currentSettings: SelfSettings,
    availableSettings: SelfSettings,
    includeChangedSettings: Boolean
  ) {
    // Both maps use the same keys, so each field is compared with its own available state. For
    // example, autostart true in both is skipped when only changed settings are wanted.
    val available = availableSettings.states()
    currentSettings.states().forEach { (field, on) ->
      if (!includeChangedSettings || on != available[field])
        logger.log(Fus.States.setting, field, FusEnums.State.of(on))
    }
  }

  override fun addToolsStatuses(tools: List<ApplicationManagerModelLocalEntry>) = tools.forEach {
    // Detected installs are reported as manually installed; all others are reported as installed.
    val type = if (it.localItem.isDetected) FusEnums.ToolType.MANUALLY_INSTALLED else FusEnums.ToolType.INSTALLED
    logger.log(Fus.States.tool, it.applicationType, it.localItem.build, type)
  }

  override fun addProjectsStatuses(projects: List<ApplicationManagerModelProjectEntry>) {
    // Projects of the local type go to the local-projects event, and every other type goes to the
    // projects event.
    val (local, remote) = projects.partition { it.project.type == ProjectType.Local }
    logger.logVararg(Fus.States.localProjects, AddLocalProjectsStatus(local, this))
    logger.logVararg(Fus.States.projects, AddRemoteProjectsStatus(remote))
  }

  /**
   * One state per known provider type. Other providers are skipped, and a provider counts as on
   * when it holds at least one account.
   */
  override fun addUserStates(accountManager: AccountManager) = accountManager.providers.forEach { provider ->
    val account = when (provider) {
      is JetBrainsAccountProvider -> FusEnums.Account.JBA
      is ToolboxEnterpriseAccountProvider -> FusEnums.Account.TBE
      is SpaceAccountProvider -> FusEnums.Account.Space
      else -> return@forEach
    }
    logger.log(Fus.States.account, account, FusEnums.State.of(provider.accounts.value.isNotEmpty()))
  }

  override fun logPerformance(firstLoad: Boolean, toolBoxPerf: Boolean) {
    // Uptime and heap are sent only when toolBoxPerf is set and metrics exist; otherwise both are
    // logged as null.
    val metrics = performanceMetrics?.takeIf { toolBoxPerf }
    logger.log(
      Fus.States.performance,
      firstLoad,
      metrics?.let { FusEnums.Uptime.of(it.uptime) },
      metrics?.heapUsedMb,
      keychain.backend
    )
  }

  override fun addServiceState(serviceManager: ServiceManager) = serviceManager.services.forEach {
    // Logs each service's id with how many instances it currently has.
    logger.log(Fus.States.service, it.id, it.serviceInstances.value.size)
  }
}
