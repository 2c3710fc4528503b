/*
 * Draws two "new" markers: a small rounded pill holding a text label, and a round dot with no
 * text. Both are filled with the current NEW_INDICATOR_BACKGROUND value and drawn flat, with no
 * border or elevation.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR

@Composable
fun NewLabel(
    modifier: Modifier = Modifier,
    text: String = LocalI18n.current.tr("New")
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = NEW_INDICATOR_BACKGROUND.current,
        contentColor = NEW_INDICATOR_CONTENT_COLOR.current,
        border = null,
        elevation = 0.dp,
    ) {

        // Overrides LocalTextStyle inside the pill so the label uses the body2 typography instead
        // of the surrounding text style.
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body2,
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .padding(horizontal = 0.75.unit, vertical = 0.25.unit)
            )
        }
    }
}

@Composable
fun NewIndicator(
    modifier: Modifier = Modifier
) {
    // Copying the small shape with every corner at 50 percent turns the square 1.unit box into a
    // circle. No contentColor is set because the dot has no content.
    Surface(
        modifier = modifier.size(1.unit),
        shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
        color = NEW_INDICATOR_BACKGROUND.current,
        border = null,
        elevation = 0.dp,
    ) {
    }
}
