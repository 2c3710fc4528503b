package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Opens the IDE's log folder: `log` in its data location when moved, else in the default cache
 * folder named after the product and its major version; a snackbar says when it does not exist.
 */
fun showLogFilesClick(
    scope: CoroutineScope,
    tool: ApplicationManagerModelLocalEntryModel,
    osIntegration: OSIntegrationManager,
    snackbar: SnackbarManager,
    toolfeed: ApplicationManagerModelRemoteFeedItem,
): () -> Unit = {
    val dataDir = tool.settingsModel.intellij?.dataLocation
        ?: "${System.getProperty("user.home")}/.cache/JetBrains/" +
            "${toolfeed.name.filterNot(Char::isWhitespace)}${toolfeed.version.split('.').take(2).joinToString(".")}"
    val logs = File(dataDir, "log")
    scope.launch {
        // The folder is checked when the click runs, not when the handler is built. Example
        // default: name "Foo Bar" with version "1.2.3" gives `~/.cache/JetBrains/FooBar1.2/log`. A
        // missing folder shows a snackbar instead of opening.
        if (logs.isDirectory) osIntegration.openPath(logs.path)
        else snackbar.showSnackbar(SnackbarInfo.toolLogsNotFound(toolfeed.name))
    }
}
