/*
 * Gives tooltips a common look. RichTooltip wraps any content in a small-shaped, elevated,
 * bordered surface with padding, and makes body2 the default text style inside it. TextTooltip is
 * the case for a plain string.
 */
package compose.jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jewel.unit
import unnamed.DIVIDER_COLOR

/** The body of a tooltip: a raised surface around [content]. */
@Composable
fun RichTooltip(content: @Composable () -> Unit) {
  Surface(shape = MaterialTheme.shapes.small, elevation = 4.dp, border = BorderStroke(1.dp, DIVIDER_COLOR.current)) {
    Box(Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit)) {
      // Text in the content picks up body2 without each caller passing a style.
      CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2, content = content)
    }
  }
}

@Composable
fun TextTooltip(text: String) = RichTooltip { Text(text) }
