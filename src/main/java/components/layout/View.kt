/*
 * Lays out a screen that fills the window on the theme background. From top to bottom it has a
 * padded header with the back link and the navigator's title, a full-width divider, the content
 * taking the remaining height, and an optional footer.
 */
package components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.components.Link
import jewel.icons.icon.arrowLeft
import jewel.unit
import navigation.LocalNavigator
import navigation.backLabel
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import jewel.icons.Icon as Icons

/**
 * A screen: a header with the link back to the previous screen (unless not [showBackButton]) and the current screen's
 * title, [content] inside [padding], scrolled with a scrollbar unless [removeScrollBar], and [button] in a footer.
 */
@Composable
fun View(
    removeScrollBar: Boolean = false,
    padding: PaddingValues = defaultViewContentPaddings,
    showBackButton: Boolean = true,
    button: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = Column(Modifier.fillMaxSize().background(MaterialTheme.colors.background)) {
    val navigator = LocalNavigator.current
    Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING).padding(top = APP_VERTICAL_PADDING, bottom = 1.unit)) {
        if (showBackButton) Link(navigator.backLabel, Modifier.padding(bottom = 0.5.unit), icon = Icons.arrowLeft) {
            navigator.back()
        }
        // The title follows the navigator's current-screen state. A long title is cut to one line
        // with an ellipsis.
        Text(
            navigator.current.collectAsState().value.title,
            style = MaterialTheme.typography.h6,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    // Empty padding makes the divider span the full width with no vertical gap.
    ViewDelimiter(PaddingValues())
    // weight(1f) gives the body all the height left by the header and the footer, which keeps the
    // footer at the bottom. In the branch without a scrollbar, the column has no scroll modifier
    // of its own.
    if (removeScrollBar) Column(Modifier.weight(1f).padding(padding), content = content)
    else ViewBody(padding, Modifier.weight(1f), content)
    // The footer's inner column gets the default paddings, not the caller's padding.
    if (button != null) ViewFooter(Modifier.padding(defaultViewContentPaddings)) { button() }
}
