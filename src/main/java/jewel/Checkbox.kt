/*
 * Labelled checkbox and radio group controls. In both, the whole row carries the selection
 * semantics and click handling. The Material control inside gets a null callback, so it only draws
 * state, and a click anywhere on the row goes through the row's toggleable or selectable modifier.
 * RadioButtonGroup compares each item's value to selectedValue with ==. With a null selectedValue,
 * no item is checked unless one has a null value. With duplicate values, every matching item shows
 * as checked.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import compose.jewel.cursor
import unnamed.SECONDARY_TEXT_COLOR
import androidx.compose.material.Checkbox as MaterialCheckbox

/** A checkbox with [text] beside it; clicking either toggles. */
@Composable
fun Checkbox(
  text: String,
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true
) {
  Row(
    modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      .cursor(PointerIcon.Hand, enabled),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The null onCheckedChange keeps the box from taking clicks itself, so one click toggles once,
    // through the row.
    MaterialCheckbox(checked, null, enabled = enabled, colors = CheckboxDefaults.colors(MaterialTheme.colors.primary))
    Spacer(Modifier.width(1.unit))
    // When enabled is false, the label dims to the disabled alpha along with the box.
    CompositionLocalProvider(LocalContentAlpha provides if (enabled) ContentAlpha.high else ContentAlpha.disabled) {
      Text(text)
    }
  }
}

/**
 * One choice of a [RadioButtonGroup]: [content] is its text, [description] a secondary line, [color] the text's colour.
 */
class RadioItem<T>(val content: String, val value: T, val description: String? = null, val color: Color? = null)

/** A column of radio buttons; the item whose value is [selectedValue] is checked. */
@Composable
fun <T> RadioButtonGroup(
  items: List<RadioItem<T>>,
  selectedValue: T?,
  onSelectedChanged: (T) -> Unit,
  modifier: Modifier = Modifier
) {
  /**
   * selectableGroup marks the column as a single radio group for accessibility.
   */
  Column(modifier.selectableGroup()) {
    items.forEach { item ->
      val selected = item.value == selectedValue
      // A click reports the row's value even when it is already selected, so callers can receive
      // the current value again.
      Row(
        Modifier.selectable(selected, role = Role.RadioButton) { onSelectedChanged(item.value) }
          .cursor(PointerIcon.Hand)
          .padding(vertical = 0.25.unit),
        verticalAlignment = Alignment.Top,
      ) {
        RadioButton(selected, null, colors = RadioButtonDefaults.colors(MaterialTheme.colors.primary))
        Spacer(Modifier.width(1.unit))
        Column {
          // With no item colour, Color.Unspecified lets the text fall back to its style's colour.
          Text(item.content, color = item.color ?: Color.Unspecified)
          // A null or empty description adds no second line.
          if (!item.description.isNullOrEmpty()) {
            Text(item.description, color = SECONDARY_TEXT_COLOR.current, style = MaterialTheme.typography.body2)
          }
        }
      }
    }
  }
}
