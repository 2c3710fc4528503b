/*
 * Builds the app's icons as 16×16 dp vector images with a 16×16 viewport, each filled black so a
 * tint applied when drawing decides its colour. Every Icon extension property goes through icon(),
 * which caches by name in a concurrent map, so later reads return the already built ImageVector.
 * Shapes come from SVG path strings, filled with the even-odd rule unless a property passes
 * another.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import jewel.icons.Icon

// Placeholder art: one solid shape per icon on a 16×16 grid, tinted by whoever draws it.
private val built = ConcurrentHashMap<String, ImageVector>()

/**
 * The cache key is the name alone: a second call with the same name gets the first image, whatever
 * pathData it passes, so each property needs its own name. getOrPut on a ConcurrentMap stores only
 * one image even if two threads build one at the same time.
 */
private fun icon(name: String, pathData: String, fillType: PathFillType = PathFillType.EvenOdd) = built.getOrPut(name) {
  ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f)
    .addPath(addPathNodes(pathData), fillType, fill = SolidColor(Color.Black))
    .build()
}

/**
 * Shared by favorite and favoriteOutlined, so both start from the same outer shape.
 */
private const val STAR = "M8 1.2L9.8 6.2L15 6.3L10.9 9.5L12.3 14.6L8 11.6L3.7 14.6L5.1 9.5L1 6.3L6.2 6.2Z"

val Icon.Blog get() = icon("Blog", "M11 1L15 5L6 14L1 15L2 10Z")
val Icon.Documentation get() = icon("Documentation", "M3 1H10L13 4V15H3Z")
val Icon.Download get() = icon("Download", "M6 1H10V7H13L8 13L3 7H6Z")
val Icon.Feedback get() = icon("Feedback", "M8 2A6 5 0 1 1 5 11.3L2 14L3 9.8A6 5 0 0 1 8 2Z")
val Icon.Home get() = icon("Home", "M8 1L15 8H13V15H3V8H1Z")
val Icon.IssueTracker get() = icon("IssueTracker", "M1 8A7 7 0 1 1 15 8A7 7 0 1 1 1 8Z")
val Icon.Link get() = icon("Link", "M5 4H15L11 12H1Z")
val Icon.Slack get() = icon("Slack", "M6 1H10V6H15V10H10V15H6V10H1V6H6Z")
val Icon.Twitter get() = icon("Twitter", "M1 14L8 2L15 14Z")
val Icon.WhatsNew get() = icon("WhatsNew", "M8 1L10 6L15 8L10 10L8 15L6 10L1 8L6 6Z")
val Icon.YouTube get() = icon("YouTube", "M1 3H15V13H1ZM6 5V11L11 8Z")
/**
 * The only icon passing NonZero, so whether its subpaths leave holes depends on their winding
 * direction, not on overlap alone.
 */
val Icon.Search get() = icon(
  "Search",
  "M1 6.5A5.5 5.5 0 1 1 12 6.5A5.5 5.5 0 1 1 1 6.5ZM3 6.5A3.5 3.5 0 1 0 10 6.5A3.5 3.5 0 1 0 3 6.5Z" +
    "M9.5 10.9L10.9 9.5L15 13.6L13.6 15Z",
  PathFillType.NonZero,
)
val Icon.arrowLeft get() = icon("arrowLeft", "M1 8L7 2V6H15V10H7V14Z")
val Icon.checkmark get() = icon("checkmark", "M2 8.5L3.5 7L6.5 10L12.5 4L14 5.5L6.5 13Z")
val Icon.chevronDown get() = icon("chevronDown", "M2.5 5.5L4 4L8 8L12 4L13.5 5.5L8 11Z")
val Icon.copy get() = icon("copy", "M5 1H14V11H12V3H5ZM2 4H11V15H2ZM4 6V13H9V6Z")
val Icon.external get() = icon("external", "M6 2V4H10.6L3 11.6L4.4 13L12 5.4V10H14V2Z")
val Icon.favorite get() = icon("favorite", STAR)
/**
 * Appends a second subpath to STAR; with the default even-odd rule, any part of it that lies
 * inside the star is left unfilled.
 */
val Icon.favoriteOutlined get() = icon(
  "favoriteOutlined",
  STAR + "M8 4.4L9 7.2L12 7.3L9.6 9.1L10.5 12L8 10.3L5.5 12L6.4 9.1L4 7.3L7 7.2Z"
)
val Icon.lock get() = icon("lock", "M4 7V5A4 4 0 0 1 12 5V7H13V15H3V7ZM6 7H10V5A2 2 0 0 0 6 5Z")
