/*
 * Lays out a list or card row from slot lambdas: an optional icon given the size of its slot, a
 * column holding the title and a description, and an optional trailing action. The description is
 * drawn in the secondary colour with the body2 style. The row aligns its children to the top, so a
 * long description adds height below while the icon stays at the top; only the action is centred
 * vertically. Resizer fixes a child to a square slot.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Uses the same padding as form fields, so rows and fields line up.
 */
val defaultItemContentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit)

/** Row size presets: the size of the icon slot. */
enum class ItemSize(val iconSize: Dp) { M(4.unit), L(6.unit) }

/**
 * A list or card row: the icon (given its slot size), the title over the description (in the
 * secondary colour), and the action at the end.
 */
@Composable
fun Item(
    size: ItemSize,
    text: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = defaultItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    description: @Composable () -> Unit = {},
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth().padding(contentPadding), verticalAlignment = Alignment.Top) {
        if (icon != null) {
            // The icon receives the preset's slot size, 4 units for M and 6 for L, and is expected
            // to size itself to it, for example through Resizer.
            icon(size.iconSize)
            Spacer(Modifier.width(1.unit))
        }
        // Weight 1 gives the text column all the width the icon and the action leave over.
        Column(Modifier.weight(1f)) {
            text()
            // Only the description gets the secondary colour and body2; the title keeps the
            // caller's styles.
            CompositionLocalProvider(
                LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                LocalTextStyle provides MaterialTheme.typography.body2,
                content = description,
            )
        }
        if (action != null) {
            Spacer(Modifier.width(1.unit))
            // Only the action is centred vertically; everything else in the row stays top-aligned.
            Row(
                Modifier.align(Alignment.CenterVertically),
                verticalAlignment = Alignment.CenterVertically,
                content = action
            )
        }
    }
}

/** Draws [icon] filling a [size] square. */
@Composable
fun Resizer(size: Dp, icon: @Composable () -> Unit) =
    Box(Modifier.size(size), Alignment.Center, propagateMinConstraints = true) { icon() }
