/*
 * Hover-enter callback that sets the shared hovered flag to true and always returns false.
 */
package compose.views

import androidx.compose.runtime.MutableState

class HoverEnter(private val hoveredState: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        hoveredState.value = true
        return false
    }
}
