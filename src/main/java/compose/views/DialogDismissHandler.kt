/*
 * Returns a dismiss callback that clears the shared visibility flag, ignoring its argument.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

internal fun dialogDismissHandler(dialogVisible: MutableState<Boolean>): (FusEnums.UIGenerator) -> Unit =
    {
        dialogVisible.value = false
    }
