/*
 * Runs the selected list item's onEnter action under the shared mutex; an out-of-range index does
 * nothing.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun activateCurrentItem(
  mutex: Mutex,
  items: List<ListItem>,
  currentIndex: MutableState<Int>
) {
  mutex.withLock {
    if (currentIndex.value in items.indices)
      items[currentIndex.value].onEnter.invoke()
  }
}
