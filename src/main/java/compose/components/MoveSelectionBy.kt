package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

// Keyboard navigation helper that moves the selected row of a lazy list by a given delta, skipping
// header rows and scrolling the list when the new row is outside the visible area.
fun moveSelectionBy(
    contentPadding: PaddingValues,
    density: Density,
    scope: CoroutineScope,
    mutex: Mutex,
    state: LazyListState,
    currentIndexState: MutableState<Int>,
    currentKeyState: MutableState<String?>,
    items: List<ListItem>,
    delta: Int
) {
    // A zero delta would leave the header-skipping loop stuck on a header, so nothing is launched
    // for it.
    if (delta == 0) return

    // Converts dp to pixels to match layoutInfo offsets, e.g. 8dp at density 2 gives 16px.
    val topContentPadding = (contentPadding.calculateTopPadding().value * density.density).toInt()
    val bottomContentPadding = (contentPadding.calculateBottomPadding().value * density.density).toInt()
    scope.launch {
        // The mutex serializes key presses, so each move starts from the index left by the
        // previous one and scrolls don't interleave.
        mutex.withLock {
            try {
                // The bounds keep the index between -1 and the last row; with an empty list both
                // bounds are -1, so the selection is cleared.
                currentIndexState.value = (currentIndexState.value + delta).coerceIn(-1, items.size - 1)
                // Headers are skipped in the direction of travel, but the last index is accepted
                // even if it is a header. Moving up past a leading header reaches -1, which clears
                // the selection.
                while (currentIndexState.value > -1 &&
                    currentIndexState.value < items.size - 1 &&
                    items[currentIndexState.value].isHeader
                ) {
                    currentIndexState.value = (currentIndexState.value + delta).coerceIn(-1, items.size - 1)
                }
                if (currentIndexState.value != -1) {
                    currentKeyState.value = items[currentIndexState.value].key

                    val isVisible = state.layoutInfo.visibleItemsInfo.any {
                        // A row that is only partly visible inside the padded viewport still
                        // counts as not visible and triggers a scroll.
                        it.index == currentIndexState.value && it.offset >= state.layoutInfo.viewportStartOffset + topContentPadding && it.offset + it.size <= state.layoutInfo.viewportEndOffset - bottomContentPadding
                    }

                    if (!isVisible) {
                        // The scroll only runs for a row not fully inside the padded viewport, so
                        // moving between fully shown rows never scrolls.
                        state.animateScrollToItem(currentIndexState.value)
                    }
                } else {
                    // With no selection the key is cleared and the list goes back to its top.
                    currentKeyState.value = null
                    state.animateScrollToItem(0)
                }
            } catch (t: Throwable) {
                // Any failure while moving or scrolling is logged instead of being passed up to
                // scope.
                Logger.error(t)
            }
        }
    }
}
