package com.jetbrains.toolbox.platform

import androidx.compose.ui.awt.ComposeWindow
import com.jetbrains.toolbox.OS

/**
 * Tray mode (windowMode false) keeps the popup above other windows; on macOS its content also fills a
 * transparent, untitled title bar.
 */
fun setupWindowPlatformSpecific(window: ComposeWindow, windowMode: Boolean) {
  // Every property is set in both modes, so calling again with the other mode undoes the previous
  // one.
  window.isAlwaysOnTop = !windowMode
  if (OS.isMac) with(window.rootPane) {
    putClientProperty("apple.awt.fullWindowContent", !windowMode)
    putClientProperty("apple.awt.transparentTitleBar", !windowMode)
    putClientProperty("apple.awt.windowTitleVisible", windowMode)
  }
}
