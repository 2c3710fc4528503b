package com.jetbrains.toolbox.interop

import com.sun.jna.Native

/**
 * The app's own Linux library: the native AppIndicator tray, the fallback when no StatusNotifierItem
 * host answers. It is loaded on first use, so only then.
 */
object NativeInteropLinux {
  init {
    // Binds the external functions below; without the library this throws, and only on first use.
    Native.register(NativeInteropLinux::class.java, "ToolboxInteropLinux")
  }

  /**
   * JNA drops a callback's native stub once the object is collected, so these must stay reachable
   * while the tray can call them.
   */
  @JvmStatic external fun showTrayIcon(
    openLabel: String,
    quitLabel: String,
    quitCallback: TrayIconQuitCallback,
    clickCallback: TrayIconCallback
  )
}
