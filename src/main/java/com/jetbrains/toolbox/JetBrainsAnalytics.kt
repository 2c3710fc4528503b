package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager

/**
 * Contract for collecting usage events, controlling whether they are recorded and sending the
 * event log.
 */
interface JetBrainsAnalytics {
    /**
     * Get the log file location
     */
    val logFilePath: String

    /**
     * Flush the local state and force it in the event file
     */
    suspend fun flushEventLogFile()

    /**
     * Whether the analytics are enabled or not
     */
    val enabled: Boolean

    /**
     * Enable or disable the analytics
     */
    suspend fun enable(enabled: Boolean)

    /**
     * Flush any pending data and send the file
     */
    suspend fun forceSend()

    /**
     * Get the logger object.
     */
    val logger: FeatureUsageLogger

    /**
     * Add the states of the given settings.
     */
    fun addSettingsStates(
        currentSettings: SelfSettings,
        availableSettings: SelfSettings,
        includeChangedSettings: Boolean = false,
    )

    /**
     * Add the statuses of the given tools
     */
    fun addToolsStatuses(tools: List<ApplicationManagerModelLocalEntry>)

    /**
     * Add the statuses of the given projects
     */
    fun addProjectsStatuses(projects: List<ApplicationManagerModelProjectEntry>)


    /**
     * Add the users data
     */
    fun addUserStates(accountManager: AccountManager)

    /**
     * Log performance data.
     */
    fun logPerformance(firstLoad: Boolean, toolBoxPerf: Boolean)

    /**
     * Log the status of the various toolbox services.
     */
    fun addServiceState(serviceManager: ServiceManager)
}
