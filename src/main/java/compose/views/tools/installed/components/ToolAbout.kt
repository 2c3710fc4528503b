/*
 * Lays out a tool's about section: its card, a delimiter, then the feed item's links with one
 * extra link to other versions of the same application.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.layout.ViewDelimiter
import compose.components.OtherVersionsLink
import compose.components.ToolLinks
import compose.components.layout.defaultItemContentPadding
import jewel.unit

@Composable
fun ToolAbout(tool: ApplicationManagerModelLocalEntryModel) {
    val vertContentPadding = defaultItemContentPadding
    // Keeps only the top and bottom of the default item padding and sets start and end to zero.
    ToolCard(
        tool,
        contentPadding = PaddingValues(
            start = 0.unit,
            top = vertContentPadding.calculateTopPadding(),
            end = 0.unit,
            bottom = vertContentPadding.calculateBottomPadding()
        )
    )

    ViewDelimiter()

    ToolLinks(tool.feedItem) {
        OtherVersionsLink(tool.feedItem.applicationType, tool.feedItem.name)
    }
}
