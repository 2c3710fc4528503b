package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.delay
import unnamed.TrayIcon

/**
 * Waits half a second before setting the tray icon location computed for the window, and suspends
 * for that wait.
 */
suspend fun updateTrayIconLocation(
    trayIcon: TrayIcon,
    window: ToolboxWindow
) {
    delay(500)

    trayIcon.withLocation(
        ShowWindowAtPoint(
            window
        )
    )
}
