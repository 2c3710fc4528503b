/*
 * Returns a callback that launches, in the given scope, a coroutine showing a test snackbar.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun showSnackbarHandler(
    coroutineScope: CoroutineScope,
    snackbarManager: SnackbarManager,
    checkedState: MutableState<Boolean>
): () -> Unit =
    {
        coroutineScope.launch {
            // The flag is read when the coroutine runs, not at creation.
            snackbarManager.showSnackbar(SnackbarInfo.test(checkedState.value))
        }
    }
