package com.jetbrains.toolbox.interop

/** The native AppIndicator tray, the fallback when no StatusNotifierItem host answers. */
object NativeInteropLinux {
  @Suppress("UNUSED_PARAMETER")
  fun showTrayIcon(openLabel: String, quitLabel: String, quitCallback: TrayIconQuitCallback, clickCallback: TrayIconCallback): Nothing =
    throw UnsupportedOperationException("No native tray library (AppIndicator) is bundled with this build")
}
