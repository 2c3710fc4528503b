/*
 * Lists leftover directories from the disk usage state, grouped by application and sorted with the
 * application comparator. Each group has a delete link that is handed the confirmDelete state.
 * While that state holds an application, a confirmation dialog is shown. Confirming clears the
 * state, logs a delete event and launches deleteLeftovers for that application. Each directory
 * path is a link built with OpenConfigDirAction, followed by an info row when directory info
 * exists.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import compose.components.Dialog
import compose.components.LinkButton
import compose.views.settings.components.LeftoverDirectoriesNoteContent
import jewel.unit
import kotlinx.coroutines.launch

/** The directories older IDE versions left behind, per IDE, each to open or delete. */
@Composable
fun LeftoverIDEDirectories() {
    val diskUsage = LocalDiskUsage.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // Holds the application waiting for confirmation; null means no dialog is shown.
    val confirmDelete = remember { mutableStateOf<LeftoverIDEDirectoryInfo.Companion.Application?>(null) }
    // Rebuilt on each recomposition from the latest usage value, with groups in the comparator's
    // order.
    val byApplication = diskUsage.usage.collectAsState().value.leftoverDirectories
        .groupBy { it.application }.toSortedMap(LeftoverIDEDirectoryInfo.Companion.Application.COMPARATOR)

    // The dialog is part of the composition only while an application is pending.
    confirmDelete.value?.let { application ->
        Dialog(
            message = i18n.tra("Delete the leftover directories of {{appName}}?", "appName" to application.fullName),
            messageButton = i18n.tr("Delete"),
            messageButtonCallback = {
                confirmDelete.value = null
                statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                    action = FusEnums.UIAction.DELETE
                    generator = it
                }
                scope.launch { diskUsage.deleteLeftovers(application) }
            },
            messageTitle = i18n.tr("Confirm Deletion"),
            messageDismiss = i18n.tr("Cancel"),
            messageDismissCallback = { confirmDelete.value = null },
        )
    }

    View {
        LeftoverDirectoriesNoteContent(i18n).Content()
        byApplication.forEach { (application, directories) ->
            Spacer(Modifier.height(2.unit))
            Row {
                // The weight makes the name take the remaining width, which pushes the delete link
                // to the row's end.
                Text(application.fullName, Modifier.weight(1f), style = MaterialTheme.typography.subtitle1)
                LinkButton(i18n.tr("Delete"), AskConfirmDelete(application, confirmDelete))
            }
            directories.forEach { leftover ->
                Spacer(Modifier.height(0.5.unit))
                LinkButton(
                    leftover.directory.path,
                    OpenConfigDirAction(statisticsManager, leftover.directory.path, scope, osIntegration)
                )
                // Applies only to directories that carry directory info.
                leftover.directoryInfo?.let {
                    Row(Modifier.padding(top = 0.25.unit)) { LeftoverDirectoryInfoRow(it, i18n).Content() }
                }
            }
        }
    }
}
