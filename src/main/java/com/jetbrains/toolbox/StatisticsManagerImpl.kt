/*
 * Feeds the analytics service. An hourly loop on an IO scope records the current settings against
 * the defaults and performance data, then flushes and sends the event log, but only while
 * analytics is enabled. The other methods flush or open the log file, log project launches and
 * window events through the analytics logger, and record settings changes. When the statistics
 * switch flips, analytics is turned on or off.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.EventId
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** While the user allows statistics, the settings and performance states are logged and the log is sent every hour. */
class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val analytics: JetBrainsAnalytics,
) : StatisticsManager, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
  override val logger get() = analytics.logger

  init {
    launch {
      // Runs practically forever; round 0 is the report one hour after start and is sent with
      // firstLoad = true.
      repeat(Int.MAX_VALUE) { round ->
        delay(1.hours)
        if (analytics.enabled) {
          // A fresh SelfSettings is passed as the other side, so settings are reported relative to
          // the defaults.
          analytics.addSettingsStates(settingsManager.settings.value, SelfSettings())
          analytics.logPerformance(firstLoad = round == 0, toolBoxPerf = true)
          forcedDumpJBAnalytics()
        }
      }
    }
  }

  override suspend fun flush() = analytics.flushEventLogFile()

  override suspend fun openEventLog() {
    // Flushing first puts buffered events into the opened file; forcedDumpJBAnalytics flushes
    // before sending for the same reason.
    flush()
    osIntegrationManager.openPath(analytics.logFilePath)
  }

  override suspend fun forcedDumpJBAnalytics() {
    flush()
    analytics.forceSend()
  }

  override suspend fun reportProjectStatuses(projects: List<ApplicationManagerModelProjectEntry>) =
    analytics.addProjectsStatuses(projects)

  override fun launchProject(uiSource: String, entry: ApplicationManagerModelProjectEntry) =
    logger.log(Fus.Counters.UI.projectLaunch, uiSource, entry.project.type)

  /**
   * "app_window.general.user_actions" is event "general.user_actions" of group "app_window"; [data] gives its fields.
   */
  override fun reportAppWindowEvent(eventId: String, data: Map<String, String>) =
    logger.log(
      EventId(eventId.substringBefore('.'), eventId.substringAfter('.'), data.keys.toList()) {},
      *data.values.toTypedArray()
    )

  suspend fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
    // enable is called only when the switch flips; the change itself is always recorded with
    // includeChangedSettings.
    if (newSettings.statistics.enabled != oldSettings.statistics.enabled)
      analytics.enable(newSettings.statistics.enabled)
    analytics.addSettingsStates(newSettings, oldSettings, includeChangedSettings = true)
  }
}
