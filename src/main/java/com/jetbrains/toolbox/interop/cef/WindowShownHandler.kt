/*
 * When the window is shown, schedules an applications list refresh with reason WINDOW_SHOWN. It
 * refreshes projects too, but only while the Projects tab of the main screen is showing.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.navigation.Navigator
import navigation.Screen
import org.tinylog.kotlin.Logger

class WindowShownHandler(private val applicationManager: ApplicationManagerImpl, private val navigator: Navigator, private val projectsManager: ProjectsManagerImpl) : suspend () -> Unit {
    override suspend fun invoke() {
        Logger.info("Refreshing feed on window open")
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
        // Both checks must hold: if the Projects tab is selected but another screen is current,
        // projects are not refreshed.
        if (navigator.mainPageTab == Tab.Projects && navigator.current.value == Screen.Main) {
            projectsManager.refresh()
        }
    }
}
