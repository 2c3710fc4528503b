/*
 * Shows a tool from a feed item with its icon, full name, version and build, and description, plus
 * two buttons. Install passes the item to the feed manager's accept, and Cancel passes it to
 * decline. The screen has no back button and does no navigation of its own.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.unit

/** Offers to install a tool that was asked for from outside the app. */
@Composable
fun ProposeInstall(feedItem: RemoteFeedItem) {
    val feedjetManager = LocalFeedjetManager.current
    val i18n = LocalI18n.current
    View(showBackButton = false, button = {
        Row {
            Button(i18n.tr("Install"), { feedjetManager.accept(feedItem) }, isDefault = true)
            Spacer(Modifier.width(1.unit))
            Button(i18n.tr("Cancel"), { feedjetManager.decline(feedItem) })
        }
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is drawn from a data URL at 5 units square, with the item name as its
            // content description.
            ImageFromDataUrl(feedItem.iconUrl, feedItem.name, Modifier.size(5.unit))
            Spacer(Modifier.width(1.5.unit))
            Column {
                Text(feedItem.presentableFullName, style = MaterialTheme.typography.h6)
                SecondaryText(feedItem.versionAndBuild)
            }
        }
        Spacer(Modifier.height(1.5.unit))
        Text(feedItem.presentableDescription)
    }
}
