package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer

/** The app's own macOS library: the menu bar icon and app activation. It is loaded on first use, so only on macOS. */
object NativeInteropMacOs {
  init {
    Native.register(NativeInteropMacOs::class.java, "ToolboxInteropMacOs")
  }

  /** The system's appearance, told when it changes. */
  fun interface ThemeCallback : Callback {
    fun invoke(dark: Boolean)
  }

  /**
   * The macOS form of a tray click, with the point as doubles.
   */
  fun interface MacOsTrayIconCallback : Callback {
    fun invoke(x: Double, y: Double, focus: Boolean)
  }

  fun interface LocationCallback : Callback {
    fun invoke(x: Double, y: Double)
  }

  /**
   * Returns the native icon handle that withMenubarIconLocation takes.
   */
  @JvmStatic external fun showTrayIcon(themeCallback: ThemeCallback, clickCallback: MacOsTrayIconCallback): Pointer
  /**
   * The location arrives through the callback rather than as a return value.
   */
  @JvmStatic external fun withMenubarIconLocation(icon: Pointer, callback: LocationCallback)
  @JvmStatic external fun allowActivation()
}
