/*
 * Renders the old-builds cleanup area of settings, and only while the disk usage state reports
 * old-build bytes. Two remembered flags drive it. One opens a confirmation dialog. The other picks
 * which of two fading children shows: a removal-in-progress loader or the removal prompt. The
 * prompt and the confirm action receive these flags, so state changes flow back through them.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.Dialog
import compose.components.decorations.FastFadeInOut
import jewel.unit

internal class RemoveOldToolsBuildsContent(
    private val diskUsage: State<DiskUsage>,
    private val i18n: Localizer,
    private val applicationManager: ApplicationManager,
) {
    @Composable
    fun ColumnScope.Content() {
        if (diskUsage.value.oldBuildsBytes > 0L) {
            // Both flags are declared inside the branch, so they are forgotten and start again at
            // false whenever old-build bytes drop to zero and the branch leaves composition.
            val removingOldBuilds = remember { mutableStateOf(false) }
            val showRemovalPopup = remember { mutableStateOf(false) }
            if (showRemovalPopup.value) {
                Dialog(
                    message = i18n.tr("Are you sure you want to remove the previous versions of tools?"),
                    messageButton = i18n.tr("Remove"),
                    messageButtonCallback = ConfirmRemovalAction(applicationManager, showRemovalPopup, removingOldBuilds),
                    messageTitle = i18n.tr("Confirm Removal"),
                    messageDismiss = i18n.tr("Cancel"),
                    messageDismissCallback = remember(showRemovalPopup) { DismissRemovalDialogAction(showRemovalPopup) }
                )
            }

            // The minimum height keeps the row from collapsing while one child fades out and the
            // other fades in.
            Box(modifier = Modifier.heightIn(min = 3.unit), contentAlignment = Alignment.CenterStart) {
                FastFadeInOut(removingOldBuilds.value) {
                    RemovingOldBuildsLoader(i18n)
                }
                FastFadeInOut(!removingOldBuilds.value) {
                    RemovalPromptContent(i18n, showRemovalPopup, diskUsage)
                }
            }
        }
    }

}
