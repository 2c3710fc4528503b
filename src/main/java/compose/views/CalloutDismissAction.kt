/*
 * Click callback that hides a callout by setting its shared boolean state to false.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class CalloutDismissAction(private val calloutState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        calloutState.isChecked = false
    }
}
