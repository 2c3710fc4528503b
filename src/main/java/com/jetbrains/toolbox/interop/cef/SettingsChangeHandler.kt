/*
 * Passes a settings change to the components that react to it. Projects, OS integration,
 * statistics and the local feed are notified first. The old and new settings are then compared to
 * decide which application-manager actions to run.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

internal class SettingsChangeHandler(
    private val projectsManager: ProjectsManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val selfSettingsManager: SettingsManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val localFeed: LocalApplicationsFeed,
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend fun handle(oldSettings: SelfSettings, newSettings: SelfSettings) {
        projectsManager.onSettingsChange(oldSettings, newSettings)
        osIntegrationManager.onSettingsChange(selfSettingsManager)
        // The arguments here go new then old, which is the reverse of the projects manager call
        // above.
        statisticsManager.onSettingsChange(newSettings, oldSettings)
        localFeed.onSettingsChange(selfSettingsManager, locals)
        // A change to the install directory, the ordering or the shell-scripts flag schedules one
        // list refresh, even when several of them change together.
        if (oldSettings.getApplicationInstallDirectory()
                != newSettings.getApplicationInstallDirectory() ||
            oldSettings.ordering != newSettings.ordering ||
            oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled
        ) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
        }
        // Auto-update is set only when the flag actually changes, so saving unrelated settings
        // does not apply it again.
        if (oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
            applicationManager.setAutoUpdateAllTools(newSettings.tools.updateAllAutomatically)
        }
        // A purge runs only on a change to exactly 1, for example 3 to 1. Staying at 1, or going
        // from 1 to 2, does nothing.
        if (newSettings.channelHistory != oldSettings.channelHistory &&
            newSettings.channelHistory == 1
        ) {
            applicationManager.purgeOldVersions(true)
        }
    }
}
