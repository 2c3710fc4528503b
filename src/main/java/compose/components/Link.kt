/*
 * Clickable text. Link draws one accent-coloured row that underlines on hover, and LinkButton is a
 * Link without an address. TaggedText turns bracket marks in a string into bold spans and
 * clickable link spans, and copies the text between marks unchanged.
 */
package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.demo.LocalOsIntegration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import compose.jewel.cursor
import jewel.Icon
import jewel.icons.icon.external
import jewel.unit
import jewel.icons.Icon as Icons

/**
 * Link text in the accent colour, underlined while hovered or always when [solid], after an optional [icon].
 * A click runs [onClick], then opens [url] in the browser; [isExternal] adds the arrow of a link leaving the app.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    icon: ImageVector? = null,
    iconSize: Dp = 2.unit,
    isExternal: Boolean = url != null,
    solid: Boolean = false,
    onClick: () -> Unit = {},
) {
    val osIntegration = LocalOsIntegration.current
    // Remembered so hover tracking survives recomposition. clickable gets it with no indication,
    // so hover shows only as the underline.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.primary) {
        Row(
            modifier.clickable(interactionSource, null, role = Role.Button) {
                onClick()
                // onClick runs first and runs even without a url; openUrl is called only with a
                // non-null address.
                url?.let(osIntegration::openUrl)
            }.cursor(PointerIcon.Hand),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, "", size = iconSize)
                Spacer(Modifier.width(0.5.unit))
            }
            Text(text, textDecoration = if (solid || hovered) TextDecoration.Underline else null)
            if (isExternal) Icon(Icons.external, "", size = 1.5.unit)
        }
    }
}

/** A [Link] that acts in the app instead of leading to an address. */
@Composable
fun LinkButton(text: String, onClick: () -> Unit) = Link(text, onClick = onClick)

/**
 * Group 1 is the tag name, and \1 makes the closing tag match it; group 2 is the body. The url
 * alternative fills groups 3 and 4 instead. Lazy bodies stop at the first closing tag, and (?s)
 * lets a mark span line breaks.
 */
private val tags = Regex("""(?s)\[(b|link)](.*?)\[/\1]|\[url](.*?)\|(.*?)\[/url]""")

/**
 * [text] with `[b]bold[/b]`, `[link]text[/link]` and `[url]address|text[/url]` marks drawn as bold text and links;
 * a click on a link passes its address to [onClick] ("" for `[link]`).
 */
@Composable
fun TaggedText(text: String, modifier: Modifier = Modifier, onClick: (String) -> Unit = {}) {
    // Read when a link is clicked, so a click reaches the latest onClick passed in.
    val currentOnClick by rememberUpdatedState(onClick)
    val linkStyles = TextLinkStyles(
        SpanStyle(MaterialTheme.colors.primary),
        hoveredStyle = SpanStyle(textDecoration = TextDecoration.Underline)
    )
    val annotated = buildAnnotatedString {
        var end = 0
        for (match in tags.findAll(text)) {
            append(text, end, match.range.first)
            // Groups outside the match come back empty. "[b]x[/b]" gives tag "b" and body "x".
            // "[url]a|t[/url]" gives an empty tag, so the else branch takes it with url "a" and
            // label "t".
            val (tag, body, url, label) = match.destructured
            when (tag) {
                "b" -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(body) }
                "link" -> withLink(LinkAnnotation.Clickable(tag, linkStyles) { currentOnClick("") }) { append(body) }
                else -> withLink(LinkAnnotation.Clickable(url, linkStyles) { currentOnClick(url) }) { append(label) }
            }
            // In "a [b]x[/b] c" the match covers 2..9, so end becomes 10 and the next copy starts
            // at " c".
            end = match.range.last + 1
        }
        // Copies the tail after the last mark, or the whole text when there is no mark.
        append(text, end, text.length)
    }
    Text(annotated, modifier)
}
