/*
 * Suspends while the shared folder cleanup runs against the logs directory.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.logsDirectory

suspend fun cleanupLogs() {
    cleanupLogsFolder(logsDirectory)
}
