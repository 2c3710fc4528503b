/*
 * Handles the window opening: it starts WindowShownHandler in the application manager's coroutine
 * scope, counts a window-activated performance event and sets uiGlobalState.windowShown, which
 * WindowHiddenAction clears again.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.navigation.Navigator
import kotlinx.coroutines.launch

class WindowOpenedAction(
    private val applicationManager: ApplicationManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val projectsManager: ProjectsManagerImpl
) :
    (Navigator) -> Unit {
    override fun invoke(navigator: Navigator) {
        // Launched without waiting, so the counter and the flag below do not depend on the refresh
        // finishing.
        applicationManager.launch { WindowShownHandler(applicationManager, navigator, projectsManager).invoke() }

        statisticsManager.logger.log(Fus.Counters.Performance.windowActivated)

        uiGlobalState.windowShown = true
    }

}
