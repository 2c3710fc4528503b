/*
 * Suspending quit step that calls exitGracefully with the statistics manager and a reason naming
 * the tray icon.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully

class TrayIconQuitHandler(private val statisticsManager: StatisticsManagerImpl) : suspend () -> Unit {
    override suspend fun invoke() {
        exitGracefully(statisticsManager, "Tray Icon Quit callback invoked")
    }
}
