/*
 * Builds the actions dropdown for one project entry and turns the chosen item's value into an
 * effect. Composition locals supply the settings manager, translations and OS integration. The
 * menu has fixed "hide" and "open" entries, plus an "Open with:" section when the entry has
 * several open items. Selecting a value either writes to the settings flow (hiding the project or
 * changing its default open item) or asks the OS integration to reveal the project's path.
 */
package compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import compose.components.layout.ItemMenu
import compose.navigation.projectHide
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon as Icons
import jewel.icons.icon.checkmark
import kotlinx.coroutines.flow.update
import views.MenuItemWithHotkey

// Actions menu of a project entry: hide it, show it in the file manager,
// or pick the application it is opened with by default.
@Composable
internal fun ProjectMenu(
    entry: ApplicationManagerModelProjectEntry
) {
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current
    // The "Open with:" section appears only when there is a real choice. With one open item it is
    // empty. With three, it adds a delimiter, a read-only header and three entries, five items in
    // all.
    val openWithItems = if (entry.openItems.size > 1) {
        listOf(
            DropdownItem.Delimiter,
            DropdownItem(text = i18n.tr("Open with:"), value = "", readOnly = true),
        ) + entry.openItems.map { openItem ->
            val selected = openItem.key == entry.defaultOpenItemKey
            // The current default entry is read-only and its icon is drawn at medium alpha, so it
            // cannot be picked again. Other entries get a spacer the same size as the checkmark,
            // which keeps their titles aligned.
            DropdownItem(
                value = openItem.key,
                readOnly = selected,
                content = {
                    val contentAlpha = if (selected) ContentAlpha.medium else 1f
                    ImageFromDataUrl(
                        dataUrl = openItem.iconUrl,
                        contentDescription = "Icon",
                        modifier = Modifier.size(3.unit),
                        alpha = contentAlpha,
                    )

                    Spacer(Modifier.width(1.unit))
                    Text(
                        text = openItem.title,
                        modifier = Modifier.requiredWidth(192.dp),
                    )

                    Spacer(Modifier.width(1.unit))
                    val modifier = Modifier.size(2.unit)
                    if (openItem.key == entry.defaultOpenItemKey)
                        Icon(Icons.checkmark, "Selected", modifier)
                    else Spacer(modifier)
                },
            )
        }
    } else emptyList()

    // This supplies both the file manager name shown in the label and the call that opens the
    // path.
    val osIntegrationManager = LocalOsIntegration.current
    ItemMenu(
        contentDescription = i18n.tr("Project actions"),
        items = listOf(
            DropdownItem(
                value = "hide",
                content = {
                    MenuItemWithHotkey(
                        label = i18n.tra("Hide project from {{appName}}", "appName" to "Toolbox App"),
                        hotkey = projectHide,
                    )
                },
            ),
            DropdownItem(
                value = "open",
                text = i18n.tra("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName)
            ),
        ) + openWithItems,
        onMenuSelected = { itemKey ->
            when (itemKey) {
                "hide" -> settingsManager.settings.update {
                    // `update` applies the change to the current settings value in the flow, keyed
                    // by the project's full path.
                    it.markProjectHidden(entry.project.fullPath, true) // Hide project from the list
                }

                "open" -> osIntegrationManager.openPath(entry.project.fullPath) // Show in file manager
                else -> entry.openItems.find {
                    // Any value other than the fixed keys is looked up among the open items. An
                    // unmatched value causes no change.
                    it.key == itemKey
                }?.takeIf {
                    // Picking the item that is already the default does nothing, so settings are
                    // not rewritten.
                    it.key != entry.defaultOpenItemKey
                }?.let { newDefaultItem ->
                    settingsManager.settings.update {
                        // The new default is stored as the chosen item's application type and
                        // channel, not as its key.
                        it.setProjectDefaultOpenItem(
                            entry.project.fullPath,
                            ApplicationIdAndChannel(
                                newDefaultItem.applicationType,
                                newDefaultItem.channelId,
                            )
                        )
                    }
                }
            }
        },
    )
}
