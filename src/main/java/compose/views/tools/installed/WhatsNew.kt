/*
 * Shows an installed tool's release notes. It adds an Update button when the manager's local state
 * lists an update for the same application type and channel. The button launches updateApplication
 * in the manager's scope. The state is collected, so the button appears or disappears as the
 * manager's state changes.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import compose.jewel.SimpleHtmlView
import jewel.Button
import kotlinx.coroutines.launch

/**
 * What's new in [toolVersion] of an installed tool, with Update when its channel has an update (a skipped build is
 * none).
 */
@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    applicationIdAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean,
    installedViaLink: Boolean
) {
    val applicationManager = LocalApplicationManager.current
    val (id, channel) = applicationIdAndChannel
    val newer = applicationManager.state.collectAsState().value.local
        .firstOrNull { it.feedItem.applicationType == id && it.channelId == channel }
        ?.update
    // Detected tools and tools installed via a link get no button even when an update is pending;
    // in every case without a button, View receives null.
    View(button = if (newer == null || isDetected || installedViaLink) null else {
        {
            Button(
                LocalI18n.current.tr("Update"),
                { applicationManager.launch { applicationManager.updateApplication(id, channel) } },
                isDefault = true
            )
        }
    }) {
        SimpleHtmlView(toolVersion.whatsNew?.html.orEmpty())
    }
}
