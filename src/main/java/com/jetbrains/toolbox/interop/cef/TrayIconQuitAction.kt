/*
 * Starts the graceful quit in the uiGlobalState coroutine scope, so invoke returns without waiting
 * while TrayIconQuitHandler runs.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import kotlinx.coroutines.launch

class TrayIconQuitAction(private val uiGlobalState: UIGlobalState, private val statisticsManager: StatisticsManagerImpl) : () -> Unit {
    override fun invoke() {
        uiGlobalState.launch { TrayIconQuitHandler(statisticsManager).invoke() }
    }

}
