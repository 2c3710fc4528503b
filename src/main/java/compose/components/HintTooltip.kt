/*
 * Chooses the favorite button's tooltip.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.jewel.HotkeyTooltip
import compose.jewel.TextTooltip
import compose.navigation.projectAddToFavorites

@Composable
internal fun HintTooltip(
  current: Boolean,
  hint: String
) {
  // Only the current row's tooltip also shows the add-to-favorites hotkey.
  if (current) HotkeyTooltip(hint, projectAddToFavorites)
  else TextTooltip(hint)
}
