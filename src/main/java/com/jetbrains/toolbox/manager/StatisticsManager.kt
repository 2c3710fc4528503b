/*
 * Declares the app's statistics calls: a feature-usage logger, suspend calls that flush, open the
 * event log and force a dump, and reports of project statuses, project launches and app window
 * events.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

/** Usage statistics, recorded while the user allows them. */
interface StatisticsManager {
  val logger: FeatureUsageLogger
  suspend fun flush()
  suspend fun openEventLog()
  suspend fun forcedDumpJBAnalytics()
  suspend fun reportProjectStatuses(projects: List<ApplicationManagerModelProjectEntry>)
  fun launchProject(uiSource: String, entry: ApplicationManagerModelProjectEntry)
  fun reportAppWindowEvent(eventId: String, data: Map<String, String>)
}
