/*
 * Watches the settings of the settings manager and passes every observed change to a
 * SettingsChangeHandler. The handler is given the project, OS-integration, statistics and
 * application managers and the local application data, so that they can react to the old and new
 * values.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange

suspend fun watchSettingsChanges(
  selfSettingsManager: SettingsManagerImpl,
  projectsManager: ProjectsManagerImpl,
  osIntegrationManager: OSIntegrationManagerImpl,
  statisticsManager: StatisticsManagerImpl,
  localFeed: LocalApplicationsFeed,
  locals: LocalApplications,
  applicationManager: ApplicationManagerImpl
) {
  // A new handler is built for each change, so no handler state carries over from one change to
  // the next.
  selfSettingsManager.settings.onChange { old, new ->
    SettingsChangeHandler(
      projectsManager,
      osIntegrationManager,
      selfSettingsManager,
      statisticsManager,
      localFeed,
      locals,
      applicationManager
    ).handle(old, new)
  }
}
