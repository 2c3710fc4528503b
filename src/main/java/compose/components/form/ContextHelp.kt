/*
 * Shows a small round help button that toggles a popup of help content placed under it. The
 * visible flag is local state: the button click flips it, and the popup's dismiss request clears
 * it. Hovering or an open popup switches the tint to the primary colour. BelowAnchor chooses the
 * popup's window position from the anchor bounds and the popup's measured size, keeping it inside
 * the window.
 */
package compose.components.form

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import compose.jewel.cursor
import jewel.Icon
import jewel.unit
import unnamed.DIVIDER_COLOR
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Diameter of the help button, also used to size the icon and the "?" glyph.
 */
val contextHelpImageSize = 2.unit

/** Default width of a context help popup. */
val contextHelpSize = 45.unit

/**
 * A help icon ([icon], or a "?" in a circle) described by [title]; clicking it opens a popup [size]
 * wide with [content] below it, which a click outside or Escape closes.
 */
@Composable
fun ContextHelp(title: String, size: Dp = contextHelpSize, icon: ImageVector? = null, content: @Composable () -> Unit) {
    // Whether the popup is open; the button toggles it and onDismissRequest clears it.
    var visible by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val tint = if (hovered || visible) MaterialTheme.colors.primary else SECONDARY_TEXT_COLOR.current
    Box(
        Modifier.size(contextHelpImageSize).clip(CircleShape)
            .clickable(interactionSource, null, role = Role.Button) { visible = !visible }.cursor(PointerIcon.Hand)
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        // A given icon is drawn with the tint supplied as the content colour; without one, a 1 dp
        // circle outline holds a bold question mark.
        if (icon != null) {
            CompositionLocalProvider(LocalContentColor provides tint) { Icon(icon, title, size = contextHelpImageSize) }
        } else {
            Box(Modifier.matchParentSize().border(1.dp, tint, CircleShape))
            // The font size is 70% of the button diameter, taken dp-for-sp through Dp.sp; the line
            // height equals it so the glyph carries no extra leading.
            val fontSize = (contextHelpImageSize * .7f).sp
            Text(
                "?",
                color = tint,
                style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Bold, lineHeight = fontSize)
            )
        }
        // The popup is composed only while visible, so its content leaves composition when it
        // closes.
        if (visible) {
            // A focusable popup takes key events, so Escape and outside clicks reach
            // onDismissRequest.
            Popup(BelowAnchor, onDismissRequest = { visible = false }, properties = PopupProperties(focusable = true)) {
                Surface(
                    Modifier.width(size), MaterialTheme.shapes.medium,
                    border = BorderStroke(1.dp, DIVIDER_COLOR.current), elevation = 8.dp,
                ) {
                    // The help content gets body2 as its default text style unless it sets its
                    // own.
                    Box(Modifier.padding(1.5.unit)) {
                        CompositionLocalProvider(
                            LocalTextStyle provides MaterialTheme.typography.body2,
                            content = content
                        )
                    }
                }
            }
        }
    }
}

/** Below the anchor, or above it when there is no room below, moved left as far as needed to stay in the window. */
private object BelowAnchor : PopupPositionProvider {
    /**
     * Example: window 800×600, popup 360×200, anchor left 600, top 500, bottom 520; x = min(600,
     * 800−360 = 440) = 440, and 520+200 > 600, so the popup goes above at y = 500−200 = 300.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Clamped to the window's right edge first and to 0 second, so a popup wider than the
        // window starts at the left edge.
        val x = anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        // There is room below only when the popup's bottom edge would end at or before the
        // window's bottom.
        val below = anchorBounds.bottom + popupContentSize.height <= windowSize.height
        return IntOffset(
            x,
            if (below) anchorBounds.bottom else (anchorBounds.top - popupContentSize.height).coerceAtLeast(0)
        )
    }
}
