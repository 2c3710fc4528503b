/*
 * Runs the startup refresh sequence. It seeds the remote feed from resources when no enterprise
 * config is set, then refreshes the local and remote feeds. It finishes by checking the last
 * started version, refreshing projects and cleaning up old process output files.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

import kotlinx.coroutines.launch

internal class StartupRefresher(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val remotes: RemoteApplications,
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
    private val storageManager: StorageManagerImpl,
    private val projectsManager: ProjectsManagerImpl,
) {
    suspend fun run() {
        // Preloading from resources is skipped whenever solidConfig holds a value.
        if (enterpriseConfigManager.solidConfig.value == null) {
            remotes.preloadFeedFromResources()
        }
        locals.updateLocalFeed()
        // This is launched in the application manager's scope, so the OS link update waits for
        // initial detection without holding up the rest of run.
        applicationManager.launch {
            locals.awaitInitialDetection()
            applicationManager.bulkUpdateOSLinks()
        }
        remotes.updateRemoteFeed()
        locals.updateLocalFeed()
        storageManager.checkLastStartedVersion()
        projectsManager.refresh()
        Processes.cleanupOldStdOutputFiles()
    }
}
