/*
 * Draws a clickable header row with a triangle and a title, and below it an animated column that
 * shows the caller's content only while expanded. The click handler and the hover state share one
 * interaction source, so hovering turns both the triangle and the title the primary colour. The
 * expansion state is not kept here: the caller owns expanded and must flip it in onClick, and the
 * arrow rotation and the visibility animation follow that value.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import compose.components.decorations.defaultTween
import compose.jewel.cursor
import jewel.unit

/** A section whose [content] shows while [expanded]; clicking its title calls [onClick]. */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Remembered so the same source survives recomposition; passing it to clickable is what feeds
    // hovered.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val color = if (hovered) MaterialTheme.colors.primary else LocalContentColor.current
    // The triangle points right at 0° and makes a quarter turn to point down when expanded,
    // animating between the two with the shared default tween.
    val rotation by animateFloatAsState(if (expanded) 90f else 0f, defaultTween())
    Column {
        // The null indication suppresses the default ripple, which leaves the colour change as the
        // only hover feedback.
        Row(
            Modifier.fillMaxWidth().clickable(interactionSource, null, role = Role.Button, onClick = onClick)
                .cursor(PointerIcon.Hand).padding(defaultFieldPaddings),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The triangle sits in a 1-unit square with its base along x = 20% of the width and
            // its tip at 80% width and half height; in a 10 px square the points are (2,0), (8,5)
            // and (2,10).
            Canvas(Modifier.size(1.unit).rotate(rotation)) {
                drawPath(
                    Path().apply {
                        moveTo(size.width * .2f, 0f)
                        lineTo(size.width * .8f, size.height / 2)
                        lineTo(size.width * .2f, size.height)
                        close()
                    },
                    color
                )
            }
            Spacer(Modifier.width(1.unit))
            Text(title, color = color, style = MaterialTheme.typography.subtitle1)
        }
        // On show the content expands and fades in together, and on hide it shrinks and fades out,
        // all with the same default tween.
        AnimatedVisibility(
            expanded,
            enter = expandVertically(defaultTween()) + fadeIn(defaultTween()),
            exit = shrinkVertically(defaultTween()) + fadeOut(defaultTween()),
        ) {
            Column(content = content)
        }
    }
}
