/*
 * Hover-exit callback that clears the shared hovered flag and always returns false.
 */
package compose.views

import androidx.compose.runtime.MutableState

class HoverExit(private val hoveredState: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        hoveredState.value = false
        return false
    }
}
