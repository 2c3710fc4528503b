/*
 * Provides the parts of a screen: default paddings, a scrolling body, a footer under a divider,
 * the divider itself, a top spacer, and a box that overlays a vertical scrollbar on its content.
 * ViewBody feeds one scroll state both to the scrolling column and, through an adapter, to
 * VerticalScrollable, so the thumb and the content move together.
 */
package components.layout

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.components.DefaultScrollbarPaddings
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DIVIDER_COLOR

/**
 * View also uses these as its default content padding and for the footer.
 */
val defaultViewContentPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)
/**
 * The divider's default is a gap of 2 units above and below.
 */
val viewDelimiterDefaultPadding = PaddingValues(vertical = 2.unit)

/** [content] inside [padding], scrolled vertically with a scrollbar. */
@Composable
fun ViewBody(padding: PaddingValues, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Remembered across recompositions, so the scroll position survives them.
    val scrollState = rememberScrollState()
    VerticalScrollable(rememberScrollbarAdapter(scrollState), modifier) {
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // framing a fixed viewport.
        Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(padding), content = content)
    }
}

/** The bottom bar of a screen, under a divider. */
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) = Column(Modifier.fillMaxWidth()) {
    // Empty padding makes the divider span the full width with no gap.
    ViewDelimiter(PaddingValues())
    Column(modifier, content = content)
}

/**
 * The colour comes from the DIVIDER_COLOR composition local, so it follows whatever value is
 * currently provided.
 */
@Composable
fun ViewDelimiter(contentPadding: PaddingValues = viewDelimiterDefaultPadding) =
    Divider(Modifier.padding(contentPadding), DIVIDER_COLOR.current)

/** The gap a screen without header keeps at its top, in [color]. */
@Composable
fun ViewTopSpacer(color: Color) = Spacer(Modifier.fillMaxWidth().height(APP_VERTICAL_PADDING).background(color))

/**
 * [content] with a vertical scrollbar on its end edge, inside [scrollbarPadding]; the scrollbar's track leaves out
 * the top and bottom of [contentPadding], where no rows are.
 */
@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    scrollbarPadding: PaddingValues = DefaultScrollbarPaddings,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier) {
    // The content is drawn first, so the scrollbar added after it in the Box lies over it at the
    // top-end corner.
    content()
    // Read outside the provider so it can be used to build both colours.
    val onSurface = MaterialTheme.colors.onSurface
    // Only the two colours change; the other style values come from the current style. The hovered
    // thumb, at alpha 0.45, is more opaque than the idle one at 0.2.
    CompositionLocalProvider(
        LocalScrollbarStyle provides LocalScrollbarStyle.current.copy(
            unhoverColor = onSurface.copy(alpha = 0.2f),
            hoverColor = onSurface.copy(alpha = 0.45f)
        ),
    ) {
        // Full height minus scrollbarPadding, then minus the content's top and bottom padding. For
        // example, a 400 dp box with no scrollbar padding and 8 dp content padding at top and
        // bottom leaves a 384 dp track.
        VerticalScrollbar(
            scrollbarAdapter,
            Modifier.align(Alignment.TopEnd).fillMaxHeight().padding(scrollbarPadding)
                .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding()),
        )
    }
}
