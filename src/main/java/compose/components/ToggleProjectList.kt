/*
 * Flips a list's expanded flag, then in a launched coroutine stores it and, if now expanded,
 * scrolls to the header.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun toggleProjectList(
	scope: CoroutineScope,
	listExpandedState: MutableState<Boolean>,
	storageManager: StorageManager,
	lazyListState: LazyListState,
	headerIndex: Int,
) {
	// This comes before launch because expandProjectList reads the new value.
	listExpandedState.value = !listExpandedState.value

	scope.launch {
		expandProjectList(storageManager, lazyListState, headerIndex, listExpandedState)
	}
}
