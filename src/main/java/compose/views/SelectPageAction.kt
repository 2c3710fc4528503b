/*
 * Invoking writes the given index unchanged into the shared selection state.
 */
package compose.views

import androidx.compose.runtime.MutableState

class SelectPageAction(private val selectedIndexState: MutableState<Int>) : (Int) -> Unit {
  override operator fun invoke(index: Int) {
    selectedIndexState.value = index;
  }
}
