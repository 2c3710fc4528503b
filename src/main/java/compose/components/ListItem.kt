package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.demo.LocalI18n
import compose.jewel.cursor
import jewel.Icon
import jewel.icons.icon.chevronDown
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR
import jewel.icons.Icon as Icons

/** Space kept below the last row of a list, so it does not end flush with the window edge. */
val LIST_BOTTOM_PADDING = 1.unit
/**
 * The default inset of VerticalScrollable's scrollbar: half a unit at top and bottom, a quarter at
 * the end.
 */
val DefaultScrollbarPaddings = PaddingValues(top = 0.5.unit, end = 0.25.unit, bottom = 0.5.unit)

/** The group of projects whose launch configuration names no tool. */
const val NONE_VALUE_FOR_IDE = "none"

/**
 * A row of [LazyColumnWithKeyboardNavigation]: a sticky header or a row Enter activates through [onEnter];
 * [draw] is told whether it is selected.
 */
class ListItem(
    val key: String,
    val isHeader: Boolean = false,
    val onEnter: () -> Unit = {},
    val draw: @Composable (selected: Boolean) -> Unit
)

/**
 * A header is always drawn as not selected.
 */
@Composable
internal fun StickyHeaderContent(item: ListItem) = item.draw(false)

/**
 * The header of a group of rows, [title] or [content]; when [collapsible], a click on it runs [onClick] and a
 * chevron shows [expanded].
 */
@Composable
fun ColumnHeader(
    title: String = "",
    modifier: Modifier = Modifier,
    collapsible: Boolean = false,
    expanded: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit = { Text(title) },
) = Row(
    modifier.fillMaxWidth().height(4.unit)
        .then(if (collapsible) Modifier.clickable(onClick = onClick).cursor(PointerIcon.Hand) else Modifier)
        .padding(horizontal = APP_HORIZONTAL_PADDING),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The title and the chevron both take the secondary text colour.
    CompositionLocalProvider(LocalContentColor provides SECONDARY_TEXT_COLOR.current) {
        ProvideTextStyle(MaterialTheme.typography.subtitle2) { content() }
        // The chevron appears only when a click can toggle the group.
        if (collapsible) {
            Spacer(Modifier.width(0.5.unit))
            // Rotated -90 degrees, it points to the end while collapsed. Its description names
            // what a click will do.
            Icon(
                Icons.chevronDown,
                LocalI18n.current.tr(if (expanded) "Collapse" else "Expand"),
                Modifier.rotate(if (expanded) 0f else -90f)
            )
        }
    }
}
