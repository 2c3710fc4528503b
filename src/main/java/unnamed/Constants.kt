/*
 * Holds app-wide spacing and the app's colours as static CompositionLocals, whose lambdas give the
 * fallback used when no provider is present above a reader.
 */
package unnamed

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import jewel.unit

/**
 * 2.unit is 16 dp and 1.5.unit is 12 dp.
 */
val APP_HORIZONTAL_PADDING = 2.unit
val APP_VERTICAL_PADDING = 1.5.unit

const val REPORT_ISSUE_URL = "https://links.example/toolbox-app-report-issue"

// The app's own colours; JewelTheme sets them for the light or the dark theme.
val DIVIDER_COLOR = staticCompositionLocalOf { Color.LightGray }
/**
 * Static locals: a change in the provided value recomposes everything beneath the provider, not
 * only the readers.
 */
val MENU_HOVER_BACKGROUND = staticCompositionLocalOf { Color.LightGray }
val NEW_INDICATOR_BACKGROUND = staticCompositionLocalOf { Color.Green }
val NEW_INDICATOR_CONTENT_COLOR = staticCompositionLocalOf { Color.Black }
val SECONDARY_TEXT_COLOR = staticCompositionLocalOf { Color.Gray }
val WARNING_TEXT_COLOR = staticCompositionLocalOf { Color(0xFFA46704) }
