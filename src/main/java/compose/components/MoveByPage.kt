/*
 * Callable that moves the selection up by one page, taking a page as the number of rows currently
 * laid out, and hands the relative step to moveSelectionBy with the shared state and mutex.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class MoveByPage(
  private val state: LazyListState,
  private val items: List<ListItem>,
  private val currentIndex: MutableState<Int>,
  private val contentPadding: PaddingValues,
  private val density: Density,
  private val scope: CoroutineScope,
  private val mutex: Mutex,
  private val currentKey: MutableState<String?>
) : () -> Unit {

  override fun invoke() {
    // For example, 8 laid-out rows at index 12 give a delta of -8, landing on 4. At index 5 with a
    // header, the delta is -4, landing on 1.
    val visibleItemCount = state.layoutInfo.visibleItemsInfo.size
    // Less than a page above the selection: jump to the first selectable row
    val selectionDelta =
      if (visibleItemCount >= currentIndex.value) -currentIndex.value + (if (items.any { it.isHeader }) 1 else 0)
      else -visibleItemCount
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
