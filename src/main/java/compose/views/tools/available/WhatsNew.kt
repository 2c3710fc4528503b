/*
 * Shows the release notes of a tool that is not installed as HTML, with an Install button that
 * launches installApplication for applicationId and the shown build in the manager's scope.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import compose.jewel.SimpleHtmlView
import jewel.Button
import kotlinx.coroutines.launch

/** What's new in [toolVersion] of a tool not installed yet, with Install. */
@Composable
fun WhatsNew(toolVersion: ApplicationManagerModelRemoteFeedItem, applicationId: String) {
    val applicationManager = LocalApplicationManager.current
    View(button = {
        Button(
            LocalI18n.current.tr("Install"),
            { applicationManager.launch { applicationManager.installApplication(applicationId, toolVersion.build) } },
            isDefault = true
        )
    }) {
        // A feed item without whatsNew renders empty HTML instead of failing.
        SimpleHtmlView(toolVersion.whatsNew?.html.orEmpty())
    }
}
