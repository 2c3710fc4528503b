package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import kotlinx.coroutines.flow.StateFlow

interface ThemeManager {
  /**
   * Collectors get the current theme first, then each change.
   */
  val isDarkTheme: StateFlow<Boolean>
  fun isSystemThemeSupported(): Boolean
  /** Where the macOS menu bar icon tells the system's appearance. */
  val nativeThemeCallback: NativeInteropMacOs.ThemeCallback
}
