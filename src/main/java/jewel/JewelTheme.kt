/*
 * Defines the app's light and dark Material colour sets and a theme wrapper that picks one of them
 * by isDark. The wrapper first provides the extra colour locals that other jewel components read:
 * divider, menu hover, new indicator background and content, secondary text and warning text. Each
 * has a light and a dark value. It then applies MaterialTheme inside those locals, so content sees
 * both the Material colours and the extras.
 */
package jewel

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR
import unnamed.SECONDARY_TEXT_COLOR
import unnamed.WARNING_TEXT_COLOR

val lightTheme: Colors = lightColors(
  primary = Color(0xFF2675BF),
  primaryVariant = Color(0xFF1C5A94),
  secondary = Color(0xFF2675BF),
  background = Color(0xFFFFFFFF),
  surface = Color(0xFFF7F8FA),
  error = Color(0xFFD32F2F),
)

/**
 * onPrimary is set here but not in the light set, which keeps the default from lightColors.
 */
val darkTheme: Colors = darkColors(
  primary = Color(0xFF4C9BE8),
  primaryVariant = Color(0xFF3A7BBF),
  secondary = Color(0xFF4C9BE8),
  background = Color(0xFF1E1F22),
  surface = Color(0xFF2B2D30),
  error = Color(0xFFEF6B6B),
  onPrimary = Color.White,
)

/**
 * Material theme in the app's light or dark colours, with the app's own colours for the parts Material has none for.
 */
@Composable
fun JewelTheme(isDark: Boolean, content: @Composable () -> Unit) {
  CompositionLocalProvider(
    DIVIDER_COLOR provides if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5),
    MENU_HOVER_BACKGROUND provides if (isDark) Color(0xFF3D4045) else Color(0xFFE8ECF2),
    NEW_INDICATOR_BACKGROUND provides if (isDark) Color(0xFF3B6E3E) else Color(0xFFDFF2E0),
    NEW_INDICATOR_CONTENT_COLOR provides if (isDark) Color(0xFFCDEACF) else Color(0xFF1E6B24),
    SECONDARY_TEXT_COLOR provides if (isDark) Color(0xFF9DA0A8) else Color(0xFF6C707E),
    WARNING_TEXT_COLOR provides if (isDark) Color(0xFFF2C55C) else Color(0xFFA46704),
  ) {
    // MaterialTheme is nested inside the provider, so the locals are already in place for
    // everything it composes.
    MaterialTheme(colors = if (isDark) darkTheme else lightTheme, content = content)
  }
}
