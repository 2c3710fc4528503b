/*
 * Lists every remote build of one tool, one item per build showing its full name, version and
 * build. Each item ends in either an Installed label or an Install button, chosen by whether the
 * build is in the model's installedBuilds.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import compose.components.layout.Item
import compose.components.layout.ItemSize
import jewel.Button
import kotlinx.coroutines.launch
import androidx.compose.material.Text

/** Every build of a tool the feed offers, newest first, each to install beside the others. */
@Composable
fun OtherVersions(model: ApplicationManagerModelRemoteEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    View {
        // Rows keep the order of allRemoteItems; nothing here sorts them.
        model.allRemoteItems.forEach { item ->
            Item(
                ItemSize.M,
                { Text(item.presentableFullNameAndVersion) },
                description = { Text(item.versionAndBuild) },
                action = {
                    if (item.build in model.installedBuilds) Text(i18n.tr("Installed"))
                    else Button(
                        i18n.tr("Install"),
                        {
                            // The install runs in the manager's scope; the button turns into the
                            // label only when a later model lists the build in installedBuilds.
                            applicationManager.launch {
                                applicationManager.installApplication(item.applicationType, item.build)
                            }
                        }
                    )
                }
            )
        }
    }
}
