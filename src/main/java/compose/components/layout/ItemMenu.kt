/*
 * Shows a compact menu button that draws three vertical dots and opens a dropdown of items. The
 * expanded state is created here and handed to Dropdown, which opens and closes it. The button
 * reads that same state, so it keeps its hover background while the menu is open. Hover is tracked
 * with hoverable on the button's own interaction source.
 */
package compose.components.layout

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import unnamed.MENU_HOVER_BACKGROUND

/** A "⋮" button that opens a menu of [items]; the chosen item's value goes to [onMenuSelected]. */
@Composable
fun <T> ItemMenu(contentDescription: String, items: List<DropdownItem<T>>, onMenuSelected: (T) -> Unit) {
    // Shared with Dropdown through expandedState, so the button and the menu agree on whether it
    // is open.
    val expanded = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Dropdown(items, onMenuSelected, expandedState = expanded, anchorIndication = null) {
        Box(
            Modifier.size(3.unit).clip(MaterialTheme.shapes.small)
                .background(if (hovered || expanded.value) MENU_HOVER_BACKGROUND.current else Color.Transparent)
                .hoverable(interactionSource)
                .semantics { this.contentDescription = contentDescription },
            contentAlignment = Alignment.Center,
        ) {
            val color = LocalContentColor.current
            // The canvas is half a unit wide and two units tall. The dot radius is half the width,
            // and the centres sit at radius, at half the height and at height minus radius, so the
            // top and bottom dots touch the edges without being clipped.
            Canvas(Modifier.size(0.5.unit, 2.unit)) {
                val radius = size.width / 2
                for (y in listOf(radius, size.height / 2, size.height - radius))
                    drawCircle(color, radius, Offset(radius, y))
            }
        }
    }
}
