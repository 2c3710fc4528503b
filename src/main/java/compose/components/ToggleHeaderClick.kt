package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ToggleHeaderClick(
    private val scope: CoroutineScope,
    private val listExpandedState: MutableState<Boolean>,
    private val domain: String,
    private val storageManager: StorageManager,
    private val lazyListState: LazyListState,
    private val headerIndex: Int
) : () -> Unit {
    override fun invoke() {
        // Flipped first so the UI reacts immediately; the coroutine reads the new value.
        listExpandedState.value = !listExpandedState.value

        scope.launch {
            // Copies the stored map so the current snapshot is not mutated in place. It is read from
            // the manager, as the UI's snapshot may not show a toggle stored just before.
            val displayProjectLists = storageManager.storage.value
                .displayProjectLists
                .toMutableMap()

            displayProjectLists[domain] =
                listExpandedState.value

            // Persists the expanded flag for this domain; other domains' entries are carried over
            // from the snapshot read above.
            storageManager.storage.update {
                it.copy(displayProjectLists = displayProjectLists)
            }

            // Only expanding scrolls; the short delay lets the expanded items lay out before
            // scrolling to the header.
            if (listExpandedState.value) {
                delay(250)
                lazyListState.animateScrollToItem(headerIndex)
            }
        }
    }
}
