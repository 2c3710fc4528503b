package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

class GlobalHotkeyAction(private val trayIcon: TrayIcon, private val window: ToolboxWindow) : () -> Unit {
    override fun invoke() {
        Logger.info("Global hotkey invoked")
        // Positions the window at the tray icon's location, through globalHotkeyHandler
        // instead of the plain window callback.
        trayIcon.withLocation(globalHotkeyHandler(window))
    }
}
