/*
 * Renders an installed tool as a card titled with its feed name and subtitled as version followed
 * by build in parentheses, so version 2.1 with build 211.1 shows "2.1 (211.1)". The log-files
 * button is built only when the tool's settings have an intellij entry, and the what's-new link
 * only when the feed item has whatsNew; otherwise null is passed for the card's actions or
 * content.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.WhatsNewInToolLink
import compose.components.layout.Card
import compose.components.layout.defaultItemContentPadding
import jewel.Button
import jewel.ImageFromDataUrl

@Composable
fun ToolCard(tool: ApplicationManagerModelLocalEntryModel, contentPadding: PaddingValues = defaultItemContentPadding) {
    val snackbar = LocalSnackbarManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    val toolfeed = tool.feedItem

    // Remembered across recompositions and tied to this composable's lifetime, so the log button's
    // click handler gets a scope that is cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()

    Card(
        title = toolfeed.name,
        subtitle = "${toolfeed.version} (${toolfeed.build})",
        contentPadding = contentPadding,
        icon = {
            ImageFromDataUrl(toolfeed.iconUrl, "${toolfeed.name} icon")
        },
        // The log button is only offered for IntelliJ-based tools
        actions = tool.settingsModel.intellij?.let {
            {
                Button(i18n.tr("Show log files"), showLogFilesClick(scope, tool, osIntegration, snackbar, toolfeed))
            }
        },
        content = toolfeed.whatsNew?.let {
            {
                // The content is null whenever whatsNew is null.
                WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, true)
            }
        }
    )
}
