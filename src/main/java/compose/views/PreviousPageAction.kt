/*
 * Invoking steps the shared page index back by one, holding at zero instead of going negative.
 */
package compose.views

import androidx.compose.runtime.MutableState

class PreviousPageAction(private val selectedIndexState: MutableState<Int>) : () -> Unit {
  override operator fun invoke() {
    selectedIndexState.value = (selectedIndexState.value - 1).coerceAtLeast(0);
  }
}
