/*
 * Callable that sends the selection to the first selectable row by computing a relative step and
 * handing it to moveSelectionBy with the shared list state and mutex.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class MoveToTop(
  private val items: List<ListItem>,
  private val currentIndex: MutableState<Int>,
  private val contentPadding: PaddingValues,
  private val density: Density,
  private val scope: CoroutineScope,
  private val mutex: Mutex,
  private val state: LazyListState,
  private val currentKey: MutableState<String?>
) : () -> Unit {

  override fun invoke() {
    // The first selectable row comes after the header, if the list has one
    val selectionDelta = -currentIndex.value + (if (items.any { it.isHeader }) 1 else 0)
    // From index 7 the delta is -6 with a header, landing on row 1, or -7 without one, landing on
    // row 0.
    moveSelectionBy(
      contentPadding,
      density,
      scope,
      mutex,
      state,
      currentIndex,
      currentKey,
      items,
      selectionDelta
    )
  }
}
