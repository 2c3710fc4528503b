/*
 * Returns a callback that sets the dialog visibility flag true.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal fun showDialogHandler(dialogVisible: MutableState<Boolean>): () -> Unit =
    {
        dialogVisible.value = true
    }
