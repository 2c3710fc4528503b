/*
 * Builds title text and medium-sized rows for lists. ItemTitle appends a fixed inline-content key
 * after the title and getTitleIconContent supplies the matching map entry, so the two must be used
 * together for the icon to appear. MiddleItem wraps Item at size M with a background that ranks
 * selection over hover. It writes hover into caller-owned state on pointer enter and exit, and
 * adds click handling and the hand cursor only when onClick is given.
 */
package compose.components.layout

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import compose.jewel.TextTooltip
import compose.jewel.cursor
import compose.views.HoverEnter
import compose.views.HoverExit
import unnamed.MENU_HOVER_BACKGROUND

/**
 * The inline-content id shared by getTitleIconContent and ItemTitle; ItemTitle's inlineContent map
 * must hold this key for the icon to appear.
 */
private const val TITLE_ICON = "titleIcon"

/** Inline content for [ItemTitle] that draws [content] after the title. */
fun getTitleIconContent(content: @Composable () -> Unit): Map<String, InlineTextContent> =
    mapOf(TITLE_ICON to InlineTextContent(Placeholder(1.2.em, 1.em, PlaceholderVerticalAlign.TextCenter)) { content() })

/** A row's title; with [showIcon] the icon of [inlineContent] follows it, with [iconTooltip] over it. */
@Composable
fun ItemTitle(
    title: String,
    modifier: Modifier = Modifier,
    showIcon: Boolean = false,
    iconTooltip: String = "",
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    isBig: Boolean = true,
) {
    val text = buildAnnotatedString {
        append(title)
        // With showIcon, a space and then the placeholder follow the title; the placeholder is 1.2
        // em wide, 1 em tall and centred on the text.
        if (showIcon) {
            append(' ')
            appendInlineContent(TITLE_ICON)
        }
    }
    // With a tooltip, each entry's content is wrapped in a TooltipArea that keeps the entry's
    // placeholder size; an empty tooltip leaves the map as given.
    val icons = if (iconTooltip.isEmpty()) inlineContent else inlineContent.mapValues { (_, icon) ->
        InlineTextContent(icon.placeholder) { TooltipArea({ TextTooltip(iconTooltip) }) { icon.children(it) } }
    }
    val typography = MaterialTheme.typography
    Text(text, modifier, style = if (isBig) typography.subtitle1 else typography.subtitle2, inlineContent = icons)
}

/**
 * A medium list row (a project): background on hover and when [selected], [hoveredState] kept up to
 * date for the caller, clickable when [onClick] is given.
 */
@Composable
fun MiddleItem(
    title: @Composable () -> Unit,
    onClick: (() -> Unit)?,
    selected: Boolean,
    hoveredState: MutableState<Boolean>,
    icon: @Composable (Dp) -> Unit,
    actions: @Composable RowScope.() -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection outranks hover, so a selected row keeps its 16% primary tint even while hovered.
    val background = when {
        selected -> MaterialTheme.colors.primary.copy(alpha = .16f)
        hoveredState.value -> MENU_HOVER_BACKGROUND.current
        else -> Color.Transparent
    }
    // Hover tracking comes before the background, and clickable and the hand cursor are added only
    // for a non-null onClick, so a row without an action takes no clicks and shows the default
    // cursor.
    Item(
        ItemSize.M,
        title,
        modifier
            .pointerMoveFilter(onEnter = HoverEnter(hoveredState), onExit = HoverExit(hoveredState))
            .background(background)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick).cursor(PointerIcon.Hand) else Modifier),
        icon = icon,
        description = description,
        action = actions,
    )
}
