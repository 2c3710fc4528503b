/*
 * Function objects and small composables that connect the Tools section of settings to shared
 * Compose state and managers. Removing old builds is a flow over two MutableState flags.
 * RemovePreviousVersionsAction raises a dialog flag. ConfirmRemovalAction clears the popup flag
 * and holds the in-progress flag up for the length of the purge. DismissRemovalDialogAction only
 * clears the popup flag. The remaining members log a usage counter and navigate, render help
 * content, wrap content in an AnimatedVisibilityScope, or activate a search input as if by mouse.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.Screen

/**
 * Only sets the flag it was given to true; nothing is removed until ConfirmRemovalAction runs.
 */
internal class RemovePreviousVersionsAction(private val dialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        dialogState.value = true
    }
}

/** Closes the dialog and removes every build but the active ones, showing progress meanwhile. */
internal class ConfirmRemovalAction(
    private val applicationManager: ApplicationManager,
    private val showRemovalPopup: MutableState<Boolean>,
    private val removingOldBuilds: MutableState<Boolean>,
) : (FusEnums.UIGenerator) -> Unit {
    override fun invoke(generator: FusEnums.UIGenerator) {
        showRemovalPopup.value = false
        removingOldBuilds.value = true
        // The purge runs in applicationManager's coroutine scope, so invoke returns at once, with
        // the popup already hidden and the loader flag already raised.
        applicationManager.launch {
            try {
                applicationManager.purgeOldVersions(true)
            } finally {
                // Cleared in finally, so the loader goes away even when the purge throws or the
                // coroutine is cancelled.
                removingOldBuilds.value = false
            }
        }
    }
}

internal class DismissRemovalDialogAction(
    private val showRemovalPopup: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {
    /**
     * Leaves removingOldBuilds untouched, so closing the dialog this way starts no purge.
     */
    override fun invoke(generator: FusEnums.UIGenerator) {
        showRemovalPopup.value = false
    }
}

/**
 * Builds RemovingLoader for i18n and invokes it with this AnimatedVisibilityScope as its argument,
 * so it can be placed inside an AnimatedVisibility block.
 */
@Composable
internal fun AnimatedVisibilityScope.RemovingOldBuildsLoader(i18n: Localizer) = RemovingLoader(i18n)(this)

/**
 * Same pattern with PreviousBuildsRow, passing the popup flag and disk usage state through
 * unchanged.
 */
@Composable
internal fun AnimatedVisibilityScope.RemovalPromptContent(
    i18n: Localizer,
    showRemovalPopup: MutableState<Boolean>,
    diskUsage: State<DiskUsage>
) =
    PreviousBuildsRow(i18n, showRemovalPopup, diskUsage)(this)

internal class LeftoverToolsLinkAction(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator
) : () -> Unit {
    override fun invoke() {
        // Logs the open before navigating; the generator is always recorded as MOUSE, whatever
        // triggered the call.
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
        }
        navigator.navigate(Screen.LeftoverIDEDirectories())
    }
}

internal class ToolsSectionMoreHelp(private val localizer: Localizer) : @Composable () -> Unit {
    @Composable
    override fun invoke() = LeftoverDirectoriesNoteContent(localizer).Content()
}

/**
 * Calls activate with true and MOUSE; what the flag means is up to the activate it is given.
 */
internal fun searchInputClick(activate: (Boolean, FusEnums.UIGenerator) -> Unit) =
    activate(true, FusEnums.UIGenerator.MOUSE)
