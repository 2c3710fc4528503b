package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/** A click on the tray icon, at an offset on the screen; [focus] tells whether the window should take focus. */
fun interface TrayIconCallback : Callback {
  fun invoke(dx: Int, dy: Int, focus: Boolean)
}

/**
 * JNA invokes callback, the only public method here, which runs quit.
 */
class TrayIconQuitCallback(private val quit: () -> Unit) : Callback {
  fun callback() = quit()
}
