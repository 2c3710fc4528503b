/*
 * Shows a filled or outlined favorite icon from the project's favorite flag, with a HintTooltip;
 * clicking calls the given handler.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.favorite
import jewel.icons.icon.favoriteOutlined

@Composable
internal fun FavoriteIconButton(
  entry: ApplicationManagerModelProjectEntry,
  current: Boolean,
  hint: String,
  handleAddToFavoritesClick: () -> Unit
) {
  // The current flag changes only which tooltip HintTooltip shows, not the icon.
  IconButton(
    if (entry.project.favorite) Icon.favorite else Icon.favoriteOutlined,
    2.unit,
    3.unit,
    hint,
    handleAddToFavoritesClick
  ) { HintTooltip(current, hint) }
}
