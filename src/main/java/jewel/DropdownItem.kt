package jewel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** One row of a [Dropdown]: [value] is reported on click; a read-only row is shown but not clickable. */
class DropdownItem<out T>(
  val value: T,
  val enabled: Boolean = true,
  val readOnly: Boolean = false,
  val content: @Composable RowScope.() -> Unit,
) {
  /**
   * Delimiter is a single shared instance that callers recognise by reference, as Select does with
   * `!==`. The cast is sound only because its Unit value is never read.
   */
  companion object {
    /** A divider line; its value is never read. */
    @Suppress("UNCHECKED_CAST")
    val Delimiter = DropdownItem(Unit) {} as DropdownItem<Nothing>
  }
}

/** Keeps a dropdown's surface in the theme's surface colour instead of lightening it by elevation in the dark theme. */
object DropdownElevationOverlay : ElevationOverlay {
  /**
   * Returning the colour unchanged means no elevation tint at all.
   */
  @Composable
  override fun apply(color: Color, elevation: Dp) = color
}
