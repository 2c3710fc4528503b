/*
 * Builds the Clone dropdown for a project from the application manager's state. Installed tools
 * with IntelliJ settings become menu entries under a read-only header. A click on one of them
 * calls startCloneCheckout in a coroutine tied to this composition.
 */
package compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.Dropdown
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.unit
import kotlinx.coroutines.launch

// "Clone" opens a menu of the installed IntelliJ-based IDEs; picking one starts it with a checkout link
// of the repository.
@Composable
internal fun CloneMenu(project: ApplicationManagerModelProjectEntry.ProjectJson, isAlreadyCloned: Boolean) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val coroutineScope = rememberCoroutineScope()
    // Collected as state, so installing or removing a tool recomposes the menu with the new list.
    val model by applicationManager.state.collectAsState()
    // Only IntelliJ-based IDEs understand the jetbrains://idea/checkout link.
    val tools = model.local.filter { it.settingsModel.intellij != null }.map {
        // The label prefers the user's custom name over the feed's name and version.
        ToolEntryForCloning(
            ApplicationIdAndChannel(it.feedItem.applicationType, it.channelId),
            it.settingsModel.customName ?: it.feedItem.nameAndVersion,
            it.feedItem.iconUrl,
        )
    }
    // An empty tool list wins over already cloned: the header is then the only item, and it asks
    // for an install.
    val header = when {
        tools.isEmpty() -> i18n.tr("Install an IDE to clone this repository")
        isAlreadyCloned -> i18n.tr("Already cloned. Clone again with:")
        else -> i18n.tr("Clone with:")
    }
    // The header carries a null value, which onItemClick ignores, so only tool rows start a
    // checkout.
    Dropdown(
        items = listOf(
            DropdownItem<ToolEntryForCloning?>(text = header, value = null, readOnly = true)
        ) + tools.map { tool ->
            DropdownItem<ToolEntryForCloning?>(tool) {
                ImageFromDataUrl(dataUrl = tool.iconUrl, contentDescription = "Icon", modifier = Modifier.size(3.unit))
                Spacer(Modifier.width(1.unit))
                Text(tool.name)
            }
        },
        onItemClick = { tool ->
            if (tool != null) coroutineScope.launch { startCloneCheckout(project, applicationManager, tool) }
        },
    ) {
        Text(i18n.tr("Clone"), color = MaterialTheme.colors.primary)
    }
}
