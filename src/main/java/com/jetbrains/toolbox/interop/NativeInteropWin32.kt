package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * The app's own Windows library: the notification area icon and its balloons. It is loaded on first use, so only on
 * Windows.
 */
object NativeInteropWin32 {
  init {
    Native.register(NativeInteropWin32::class.java, "ToolboxInteropWin32")
  }

  /**
   * Integer coordinates, unlike the macOS callback's doubles.
   */
  fun interface LocationCallback : Callback {
    fun invoke(x: Int, y: Int)
  }

  /**
   * WString labels cross as wide strings; the returned handle is the one the calls below take.
   */
  @JvmStatic external fun showTrayIcon(
    openLabel: WString,
    quitLabel: WString,
    quitCallback: TrayIconQuitCallback,
    clickCallback: TrayIconCallback
  ): Pointer
  @JvmStatic external fun withTrayIconLocation(icon: Pointer, callback: LocationCallback)
  @JvmStatic external fun removeTrayIcon(icon: Pointer)
  @JvmStatic external fun showTrayNotification(icon: Pointer, message: WString)
}
