/*
 * Logs the reason and flushes statistics before the process exits with status 0; it never returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

suspend fun exitGracefully(statisticsManager: StatisticsManager, reason: String): Nothing {
  Logger.info { "Exiting: $reason" }
  statisticsManager.flush()
  exitProcess(0)
}
