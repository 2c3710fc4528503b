/*
 * Returns a callback that clears the shared visibility flag, ignoring its argument.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

internal fun dialogCloseHandler(dialogVisible: MutableState<Boolean>): (FusEnums.UIGenerator) -> Unit =
    {
        dialogVisible.value = false
    }
