/*
 * Draws a busy spinner in a top-aligned row, optionally followed by a label. The string overload
 * turns an empty text into no label and hands off to the slot overload, which does the drawing.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import jewel.unit

@Composable
fun Loader(text: String, color: Color = MaterialTheme.colors.primary) {
    // An empty string passes null rather than an empty Text, so no spacer follows the spinner.
    Loader(color, if (text.isEmpty()) null else {
        { Text(text = text) }
    })
}

@Composable
fun Loader(color: Color = MaterialTheme.colors.primary, content: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The spinner size follows the ambient font size plus two, taken as dp: a 14 sp style
        // gives a 16 dp spinner, so it scales with nearby text.
        CircularProgressIndicator(
            strokeWidth = 0.2.unit,
            color = color,
            modifier = Modifier.size(Dp(LocalTextStyle.current.fontSize.value + 2)),
        )

        if (content != null) {
            Spacer(Modifier.width(0.5.unit))
            content()
        }
    }
}
