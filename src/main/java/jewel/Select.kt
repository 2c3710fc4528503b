/*
 * Renders a dropdown whose anchor is a bordered row with the current item's content and a small
 * arrow drawn on a Canvas. The item matching value is looked up once per composition and used
 * twice: as the anchor's content, and as a copy tinted with the theme's primary colour in the
 * opened list. Choosing an item reports its value through onValueChange; Select keeps no state of
 * its own, so the caller must feed the new value back in.
 */
package jewel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import unnamed.DIVIDER_COLOR

/** A combo box: shows the item whose value is [value] and opens the list of [items] on click. */
@Composable
fun <T> Select(items: List<DropdownItem<T>>, value: T, onValueChange: (T) -> Unit) {
  // Delimiters are skipped by identity. With duplicate values the first match wins; with none,
  // selected is null and the anchor shows only the arrow.
  val selected = items.firstOrNull { it !== DropdownItem.Delimiter && it.value == value }
  val accent = MaterialTheme.colors.primary
  // Only the matched item is replaced, by a copy that keeps its value and flags. Every other item,
  // delimiters included, passes through as the same instance.
  val listed = items.map { item ->
    if (item !== selected) item
    else DropdownItem(item.value, item.enabled, item.readOnly) {
      CompositionLocalProvider(LocalContentColor provides accent) { item.content(this) }
    }
  }
  Dropdown(listed, onValueChange, anchorIndication = ripple()) {
    Row(
      Modifier.border(1.dp, DIVIDER_COLOR.current, MaterialTheme.shapes.small)
        .padding(horizontal = 1.unit, vertical = 0.5.unit),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      selected?.content?.invoke(this)
      Spacer(Modifier.width(1.unit))
      // Read here because the Canvas draw lambda is not composable and cannot read a
      // CompositionLocal.
      val arrowColor = LocalContentColor.current
      // A 1×0.5 unit area, 8×4 dp; the path fills a triangle with its base on the top edge and its
      // point at the bottom centre.
      Canvas(Modifier.size(1.unit, 0.5.unit)) {
        drawPath(
          Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width / 2, size.height)
            close()
          },
          arrowColor
        )
      }
    }
  }
}
