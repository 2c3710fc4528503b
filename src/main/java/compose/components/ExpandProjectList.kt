package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun expandProjectList(
	storageManager: StorageManager,
	lazyListState: LazyListState,
	headerIndex: Int,
	listExpandedState: MutableState<Boolean>,
) {
	// Copies the stored map (the manager's, which already holds a toggle stored just before) and
	// records the current expanded flag under "Local", so other lists' entries are kept as they were.
	val displayProjectLists = storageManager.storage.value.displayProjectLists.toMutableMap().apply {
		put("Local", listExpandedState.value)
	}
	storageManager.storage.update {
		it.copy(displayProjectLists = displayProjectLists)
	}

	// Scrolls only on expand; collapsing just persists the flag.
	if (listExpandedState.value) {
		// after a short delay, scroll to the list header
		delay(250)
		lazyListState.animateScrollToItem(headerIndex)
	}
}
