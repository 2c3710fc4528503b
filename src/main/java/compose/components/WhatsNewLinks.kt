/*
 * Two links that open what's-new screens through the navigator. One is for an installed tool and
 * first logs a tool-action counter; the other is for the app's pending update.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import jewel.icons.Icon
import jewel.icons.icon.WhatsNew
import navigation.LocalNavigator
import navigation.Screen

/** Opens what's new in the installed [tool]'s build; [withIcon] puts the what's-new icon before the text. */
@Composable
fun WhatsNewInToolLink(tool: ApplicationManagerModelLocalEntryModel, source: FusEnums.UISource, withIcon: Boolean) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    Link(LocalI18n.current.tr("What's new"), icon = if (withIcon) Icon.WhatsNew else null) {
        // Logged before navigating, as a mouse SHOW action for this tool's application type, with
        // the source passed in as the link type.
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
            action = FusEnums.UIAction.SHOW
            generator = FusEnums.UIGenerator.MOUSE
            // The parameter named tool shadows the builder's own property, so the property needs
            // this.
            this.tool = tool.feedItem.applicationType
            linkType = source.toString()
        }
        // The id is built from the feed's application type and the channel the tool is installed
        // from.
        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                tool.feedItem,
                ApplicationIdAndChannel(tool.feedItem.applicationType, tool.channelId),
                false,
                false
            )
        )
    }
}

/** Opens what's new in the app's pending update. */
@Composable
fun WhatsNewInAppLink(updates: UpdateInfo) {
    val navigator = LocalNavigator.current
    Link(LocalI18n.current.tra("What's new in {{version}}", "version" to updates.version), icon = Icon.WhatsNew) {
        navigator.navigate(Screen.WhatsNewInApp(updates))
    }
}
