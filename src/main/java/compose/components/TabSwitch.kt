/*
 * A tab bar over the content of the selected tab. Each TabSwitchItem supplies a title and a
 * content block. TabSwitch lays the titles out in a row and colours each one and its underline
 * from the selected index and that tab's own hover state. Below a divider it shows only the
 * selected item's content. The selection is held by the caller: a click or arrow key only reports
 * the wanted index through onSelect, and nothing changes until the caller passes that index back.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import compose.jewel.cursor
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Height of the header row; each tab fills it, and its underline is drawn along the bottom 2 dp.
 */
val defaultTabHeight = 5.unit
val defaultTabSwitchContentPadding = PaddingValues(vertical = 1.unit)

/** A tab of [TabSwitch]: its header and the content shown while it is selected, inside [contentPadding]. */
interface TabSwitchItem {
    val contentPadding: PaddingValues

    @Composable
    fun Title()

    @Composable
    fun ColumnScope.Content()
}

/** A tab titled [title], with [badge] (a count, say) beside the title when given. */
class TabSwitchItemTitleImpl(
    private val title: String,
    private val badge: String? = null,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    private val content: @Composable ColumnScope.() -> Unit,
) : TabSwitchItem {
    @Composable
    override fun Title() = Row(
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title)
        // The badge sits on a primary-coloured pill with horizontal padding only, so its height
        // follows the caption text.
        if (badge != null) {
            val colors = MaterialTheme.colors
            Text(
                badge,
                Modifier.background(colors.primary, CircleShape).padding(horizontal = 0.75.unit),
                colors.onPrimary,
                style = MaterialTheme.typography.caption
            )
        }
    }

    @Composable
    override fun ColumnScope.Content() = content()
}

/**
 * A row of tab headers, [tabsPadding] from the sides, over the content of the tab at [selectedIndex].
 * A click or, on the focused row, the Left and Right keys pick another tab through [onSelect].
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedIndex: Int,
    onSelect: (Int, FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    tabsPadding: Dp = APP_HORIZONTAL_PADDING,
) {
    val colors = MaterialTheme.colors
    Column(modifier) {
        Row(
            Modifier.height(defaultTabHeight).padding(horizontal = tabsPadding).selectableGroup().onKeyEvent {
                // Any other key adds 0, which leaves target equal to selectedIndex, so the event
                // is not handled.
                val target = selectedIndex + when (it.key) {
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    else -> 0
                }
                // The key is consumed only when a KeyDown moves to an existing tab. Right on the
                // last of three tabs (index 2 to 3) fails the indices check and returns false, so
                // the event goes on to the parents. The matching KeyUp is never consumed.
                val move = it.type == KeyEventType.KeyDown && target != selectedIndex && target in items.indices
                if (move) onSelect(target, FusEnums.UIGenerator.KEYBOARD)
                move
            },
            horizontalArrangement = Arrangement.spacedBy(2.unit),
        ) {
            items.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                // Remembered by position inside the loop, so each tab keeps its own hover
                // tracking.
                val interactionSource = remember { MutableInteractionSource() }
                val hovered by interactionSource.collectIsHoveredAsState()
                // Selected wins over hovered; an idle tab still draws the bar, only transparent.
                val underline =
                    if (selected) colors.primary else if (hovered) MENU_HOVER_BACKGROUND.current else Color.Transparent
                // The selectable modifier gets no indication, so hover and selection show only
                // through the underline and the title colour.
                Box(
                    Modifier.fillMaxHeight()
                        .selectable(selected, interactionSource, null, role = Role.Tab) {
                            onSelect(index, FusEnums.UIGenerator.MOUSE)
                        }
                        .cursor(PointerIcon.Hand, !selected)
                        .drawBehind {
                            // The rectangle spans the full tab width and the last 2 dp of its
                            // height; at density 2 that is the bottom 4 px.
                            drawRect(underline, Offset(0f, size.height - 2.dp.toPx()), Size(size.width, 2.dp.toPx()))
                        },
                    Alignment.Center,
                ) {
                    ProvideTextStyle(
                        MaterialTheme.typography.subtitle2.copy(
                            color = if (selected || hovered) colors.onSurface else SECONDARY_TEXT_COLOR.current
                        ),
                    ) { item.Title() }
                }
            }
        }
        Divider(color = DIVIDER_COLOR.current)
        // getOrNull shows no content when selectedIndex is outside the list, such as -1 or any
        // index into an empty list. run makes the item the receiver, so contentPadding and Content
        // come from it.
        items.getOrNull(selectedIndex)?.run { Column(Modifier.fillMaxWidth().padding(contentPadding)) { Content() } }
    }
}
