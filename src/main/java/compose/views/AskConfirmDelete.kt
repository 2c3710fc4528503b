/*
 * Callable handler that logs a debug line and then writes its application into the shared nullable
 * state, so that state names which application awaits delete confirmation.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import org.tinylog.kotlin.Logger

class AskConfirmDelete(
    private val application: LeftoverIDEDirectoryInfo.Companion.Application,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>,
) : () -> Unit {
    override fun invoke() {
        Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${application.displayName}")
        confirmDeleteState.value = application
    }
}
