/*
 * Callable that flips a shared expanded flag each time it runs.
 */
package compose.components

import androidx.compose.runtime.MutableState

class ExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {

  override fun invoke() {
    expanded.value = !expanded.value
  }
}
