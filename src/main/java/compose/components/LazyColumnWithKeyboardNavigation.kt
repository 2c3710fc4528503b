/*
 * Renders a lazy column in which header entries become sticky headers and every other entry is a
 * selectable row, with the selection held as both an index and a key. A launched effect
 * re-resolves that selection whenever the items or preselectFirst change. Keyboard shortcuts
 * registered for the current items move the selection: End and PageDown update it inline, while
 * the other keys hand the same state objects to helpers. The effect and the inline handlers write
 * index and key under one shared Mutex, which is also given to the helpers.
 */
package compose.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

// List that keeps the current index and key in state and moves the selection with keyboard shortcuts.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyColumnWithKeyboardNavigation(
  items: List<ListItem>,
  modifier: Modifier = Modifier,
  state: LazyListState = rememberLazyListState(),
  preselectFirst: Boolean = false,
  contentPadding: PaddingValues = PaddingValues()
) {
  val density = LocalDensity.current
  // An index of -1 means nothing is selected; the key is kept alongside so the selection can
  // survive a changed list.
  val currentIndexState = remember { mutableStateOf(-1) }
  var currentIndex by currentIndexState
  val currentKeyState = remember { mutableStateOf<String?>(null) }
  var currentKey by currentKeyState

  val coroutineScope = rememberCoroutineScope()
  // Serializes the restore effect against shortcut coroutines, so an index and a key from
  // different moments are not mixed.
  val mutex = remember { Mutex() }

  LaunchedEffect(items, preselectFirst) {
    mutex.withLock {
      currentIndex = items.indexOfFirst { it.key == currentKey } // Try to restore from key
      if (currentIndex == -1) {
        // Drops a key whose item is gone, so a later list cannot bring back a stale selection.
        currentKey = null
      }
      if (preselectFirst && currentIndex == -1) {
        // For items [header, a, b] this picks index 1.
        currentIndex = items.indexOfFirst { !it.isHeader }
        if (currentIndex != -1) {
          currentKey = items[currentIndex].key
        }
      }
    }
  }

  // List navigation keyboard shortcuts.
  DisposableShortcutSubscription(items) {
    addShortcut(
      Key.Home,
      true,
      MoveToTop(items, currentIndexState, contentPadding, density, coroutineScope, mutex, state, currentKeyState)
    )
    addShortcut(Key.MoveEnd, true) {
      // Null when the list is empty or holds only headers, in which case the key does nothing.
      val index = items.indices.lastOrNull { !items[it].isHeader }
      if (index != null) {
        coroutineScope.launch {
          mutex.withLock {
            currentIndex = index
            currentKey = items[index].key
            // scrollToItem suspends, so the lock stays held until scrolling ends and later moves
            // wait.
            state.scrollToItem(index)
          }
        }
      }
    }
    addShortcut(
      Key.PageUp,
      true,
      MoveByPage(state, items, currentIndexState, contentPadding, density, coroutineScope, mutex, currentKeyState)
    )
    addShortcut(Key.PageDown, true) {
      // A page is as many items as are currently visible.
      val pageSize = state.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
      // With currentIndex 3, five visible items and ten items, the target is 8; with an empty list
      // the target is -1.
      val target = (currentIndex + pageSize).coerceAtMost(items.lastIndex)
      // Steps backward so that a header at the target resolves to the row above it; an empty range
      // gives null.
      val index = (target downTo 0).firstOrNull { !items[it].isHeader }
      if (index != null) {
        coroutineScope.launch {
          mutex.withLock {
            currentIndex = index
            currentKey = items[index].key
            state.scrollToItem(index)
          }
        }
      }
    }
    addShortcut(Key.DirectionDown, true) {
      moveSelectionBy(contentPadding, density, coroutineScope, mutex, state, currentIndexState, currentKeyState, items, 1)
    }
    addShortcut(Key.DirectionUp, true) {
      moveSelectionBy(contentPadding, density, coroutineScope, mutex, state, currentIndexState, currentKeyState, items, -1)
    }
    addShortcut(Key.Enter) { coroutineScope.launch { activateCurrentItem(mutex, items, currentIndexState) } }
  }

  LazyColumn(
    modifier = modifier.fillMaxSize().background(MaterialTheme.colors.surface),
    state = state,
    contentPadding = contentPadding
  ) {
    items.forEachIndexed { index, item ->
      if (item.isHeader) {
        stickyHeader(key = item.key) {
          StickyHeaderContent(item)
        }
      } else {
        // The index passed here counts headers too, so it lines up with currentIndex.
        item(key = item.key) { LazyItemContent(item, index, currentIndexState) }
      }
    }
  }
}
