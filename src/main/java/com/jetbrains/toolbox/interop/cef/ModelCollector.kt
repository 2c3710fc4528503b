/*
 * Keeps dependent state in step with the application model: each model from the holder's flow
 * updates the projects manager's local entries and the notification update count, then
 * recalculates disk usage and IDE leftover size.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class ModelCollector(
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val projectsManager: ProjectsManagerImpl,
    private val notifications: Notifications,
    private val applicationManager: ApplicationManagerImpl,
    private val diskUsage: ApplicationDiskUsageImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
) {
    suspend fun collect() {
        // With collectLatest, a newer model cancels the work still running for an older one, so
        // only the latest model finishes processing.
        modelHolder.model.collectLatest { model ->
            projectsManager.setLocalDominatingItems(model.localEntries)
            notifications.updatesCount = applicationManager.getUpdatesCount()
            // Each coroutineScope waits for all work started inside it, so the leftover-size
            // update begins only after the disk usage work completes.
            coroutineScope { recalculateDiskUsage(diskUsage, model) }
            coroutineScope { updateIdeLeftoverSize(diskUsage, model, osIntegrationManager) }
        }
    }
}
