package compose.components.decorations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import kotlin.math.roundToInt

/**
 * Gives a child without text (a checkbox, an icon) the baseline a line of body text centred on it
 * would have, so it lines up with the texts of the row that align by baseline.
 */
@Composable
fun RowScope.AlignableByBaseline(content: @Composable () -> Unit) {
    val fontSize = MaterialTheme.typography.body1.fontSize
    Layout(content, Modifier.alignByBaseline()) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        // With no children the layout is 0 by 0 and the baseline is only the font offset.
        val width = placeables.maxOfOrNull { it.width } ?: 0
        val height = placeables.maxOfOrNull { it.height } ?: 0
        // Centre plus 0.35 of the font size. For example, height 20 px and 14 sp at density 1
        // gives 10 + round(4.9) = 15.
        val baseline = height / 2 + (fontSize * 0.35f).toPx().roundToInt()
        // Children all sit at the origin, and the box takes the largest width and height.
        layout(width, height, mapOf(FirstBaseline to baseline)) { placeables.forEach { it.place(0, 0) } }
    }
}
