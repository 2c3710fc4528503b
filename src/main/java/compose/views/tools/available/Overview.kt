/*
 * Renders the overview screen for a tool that is not installed, reading the application manager,
 * localizer and navigator from composition locals. The Install button launches installApplication
 * for the feed item's type and build in the manager's scope, so the click returns before the
 * install finishes. The content is a tab switch with one page per ToolOverviewTabs entry, each
 * page built the same way from the HTML description and links. The selected tab lives in the
 * caller's MutableState, read by ordinal and written back by index.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import components.layout.ViewDelimiter
import compose.components.Link
import compose.components.OtherVersionsLink
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.ToolLinks
import compose.jewel.SimpleHtmlView
import jewel.Button
import jewel.icons.Icon
import jewel.icons.icon.WhatsNew
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

/** A tool not installed yet: its description and links, and the button that installs its best build. */
@Composable
fun Overview(model: ApplicationManagerModelRemoteEntryModel, selectedTab: MutableState<ToolOverviewTabs>) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val feedItem = model.feedItem
    View(button = {
        Button(
            i18n.tr("Install"),
            {
                applicationManager.launch {
                    applicationManager.installApplication(feedItem.applicationType, feedItem.build)
                }
            },
            isDefault = true
        )
    }) {
        // Indexes line up with ordinals because the items are mapped from ToolOverviewTabs.entries
        // in order, so entries[index] turns a clicked tab back into its enum.
        TabSwitch(
            ToolOverviewTabs.entries.map {
                TabSwitchItemTitleImpl(i18n.tr(it.name)) {
                    // The product overview's HTML is shown when present; otherwise the first
                    // remote item's presentable description, and an empty string when there are no
                    // remote items.
                    SimpleHtmlView(
                        feedItem.productOverview?.htmlDescription
                            ?: model.allRemoteItems.firstOrNull()?.presentableDescription.orEmpty()
                    )
                    ViewDelimiter()
                    ToolLinks(feedItem) {
                        OtherVersionsLink(feedItem.applicationType, feedItem.name)
                        // The link is added only when the feed item carries whatsNew data, so it
                        // never leads to a screen with nothing to show.
                        if (feedItem.whatsNew != null) Link(i18n.tr("What's new"), icon = Icon.WhatsNew) {
                            navigator.navigate(Screen.WhatsNewInAvailableTool(feedItem, feedItem.applicationType))
                        }
                    }
                }
            },
            selectedTab.value.ordinal,
            { index, _ -> selectedTab.value = ToolOverviewTabs.entries[index] },
        )
    }
}
