/*
 * Shows the window at the tray icon's location by handing the icon a WindowLocationCallback.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import unnamed.TrayIcon

class NativeApiAction(private val trayIcon: TrayIcon, private val window: ToolboxWindow) : () -> Unit {
    override fun invoke() {
        trayIcon.withLocation(WindowLocationCallback(window))
    }
}
