/*
 * Draws one lazy-list item, flagged as selected when its position equals the shared current index.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.LazyItemContent(
  item: ListItem,
  index: Int,
  currentIndex: MutableState<Int>
) {
  item.draw(index == currentIndex.value)
}
