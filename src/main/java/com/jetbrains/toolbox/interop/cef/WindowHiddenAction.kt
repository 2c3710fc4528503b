/*
 * Handles the window being hidden: it logs the event, counts a window-deactivated performance
 * event, then clears uiGlobalState.windowShown, the flag that WindowOpenedAction sets back to
 * true.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import org.tinylog.kotlin.Logger

class WindowHiddenAction(
    private val statisticsManager: StatisticsManagerImpl,
    private val uiGlobalState: UIGlobalState
) : () -> Unit {
    override fun invoke() {
        Logger.info("Window hidden")
        statisticsManager.logger.log(Fus.Counters.Performance.windowDeactivated)
        uiGlobalState.windowShown = false
    }
}
