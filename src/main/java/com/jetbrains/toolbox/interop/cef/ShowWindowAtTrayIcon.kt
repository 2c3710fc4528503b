package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.delay
import unnamed.TrayIcon

/**
 * Waits half a second before showing the window at the tray icon's location, and suspends for that
 * wait.
 */
suspend fun showWindowAtTrayIcon(
    trayIcon: TrayIcon,
    window: ToolboxWindow
) {
    // If the caller is cancelled during this delay, the window is never shown.
    delay(500)

    trayIcon.withLocation(
        ShowWindowAtPoint(
            window
        )
    )
}
