/*
 * Returns a callback that shows the given window at the received point, forcing it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

fun globalHotkeyHandler(window: ToolboxWindow) = { p: Point ->
  window.show(p, force = true)
}
