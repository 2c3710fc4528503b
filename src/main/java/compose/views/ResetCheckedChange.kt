/*
 * Checkbox callback that copies the new checked value into the shared reset state.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ResetCheckedChange(private val resetState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        resetState.isChecked = checked
    }
}
