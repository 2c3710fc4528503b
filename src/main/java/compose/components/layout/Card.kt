/*
 * Renders a large card with a medium-weight title, a subtitle, an optional icon, trailing actions
 * and optional body content, built on the shared Item layout at size L. The overload taking a
 * plain string subtitle wraps it in a Text and forwards every other argument unchanged to the slot
 * overload, which does all the layout. Title and subtitle are indented by one unit, and the body
 * is placed inside the description slot below the subtitle.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jewel.unit

@Composable
fun Card(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = defaultItemContentPadding,
    icon: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null,
) {
    Card(
        title = title,
        subtitle = { Text(subtitle) },
        modifier = modifier,
        contentPadding = contentPadding,
        icon = icon,
        actions = actions,
        content = content
    )
}

/**
 * The subtitle is a RowScope slot, so callers can place several items such as text and badges on
 * one line.
 */
@Composable
fun Card(
    title: String,
    subtitle: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = defaultItemContentPadding,
    icon: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // The title style is body1 at 16sp, medium weight, provided through LocalTextStyle so the
    // plain Text below picks it up without its own style argument.
    Item(
        size = ItemSize.L,
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body1.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium)
            ) {
                Column(modifier = Modifier.padding(top = 1.dp)) {
                    Row(modifier = Modifier.padding(start = 1.unit)) {
                        Text(title)
                    }
                }
            }
        },
        modifier = modifier,
        contentPadding = contentPadding,
        icon = icon?.run { { Resizer(size = it, icon = icon) } },
        description = {
            Column(modifier = Modifier.padding(start = 1.unit, top = 0.5.unit)) {
                // The Row supplies the RowScope receiver that the subtitle lambda requires.
                Row { subtitle() }
                // The spacer is only added with content, so a card without content ends right
                // after the subtitle with no trailing gap.
                if (content != null) {
                    Spacer(modifier = Modifier.height(1.5.unit))
                    // Content runs in this Column's ColumnScope, so it stacks under the subtitle
                    // and shares its start indent.
                    content()
                }
            }
        },
        action = actions
    )
}
