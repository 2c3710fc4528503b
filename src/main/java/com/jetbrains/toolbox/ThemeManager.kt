package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ThemeManager {
  val isDarkTheme: StateFlow<Boolean>
  fun isSystemThemeSupported(): Boolean
}
