/*
 * Draws a segmented row of text buttons, each a radio-style selectable. The item whose value
 * equals selectedValue is filled with the primary colour. The other items show the hover
 * background while the pointer is over them. A click reports the item's value through
 * onSelectedChanged, and the caller owns the selection. The row has a bordered, clipped outline
 * and is marked as a selectable group for accessibility.
 */
package compose.jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import jewel.unit
import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND

/**
 * value is compared with selectedValue using equals; content is the label shown.
 */
class ToggleButtonItem<T>(val value: T, val content: String)

/** A segmented row of buttons of which the one with [selectedValue] is pressed. */
@Composable
fun <T> ToggleButtonGroup(selectedValue: T, items: List<ToggleButtonItem<T>>, onSelectedChanged: (T) -> Unit) {
  val shape = MaterialTheme.shapes.small
  val colors = MaterialTheme.colors
  /**
   * Clipping to the shape keeps the selected item's filled background inside the rounded outline.
   */
  Row(Modifier.border(1.dp, DIVIDER_COLOR.current, shape).clip(shape).selectableGroup()) {
    items.forEach { item ->
      key(item.value) {
        val selected = item.value == selectedValue
        // The same source feeds both the selectable and the hover tracking. The indication passed
        // to selectable is null, so the background change is the only visual feedback.
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        Text(
          item.content,
          Modifier.background(
            if (selected) colors.primary else if (hovered) MENU_HOVER_BACKGROUND.current else Color.Transparent
          )
            .selectable(selected, interactionSource, null, role = Role.RadioButton) { onSelectedChanged(item.value) }
            .cursor(PointerIcon.Hand, !selected)
            .padding(horizontal = 1.5.unit, vertical = 0.5.unit),
          color = if (selected) colors.onPrimary else Color.Unspecified,
        )
      }
    }
  }
}
