package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Whether the window's content is shielded from the pointer, e.g. while a dropdown is open. */
class BlockingOverlayState {
  /**
   * Backed by snapshot state, so setting it recomposes `BlockingOverlay` at once.
   */
  var isDisplayed by mutableStateOf(false)
}

/**
 * Defaults to null: with no provider, the overlay never shows.
 */
val LocalBlockingOverlayState = compositionLocalOf<BlockingOverlayState?> { null }

/**
 * A full-size layer that swallows every pointer event while the state says so, so a click beside an open popup only
 * closes it.
 */
@Composable
fun BlockingOverlay() {
  // Nothing is composed unless a state is provided and displayed.
  if (LocalBlockingOverlayState.current?.isDisplayed != true) return
  Box(Modifier.fillMaxSize().pointerInput(Unit) {
    awaitPointerEventScope {
      // The loop never ends by itself; it stops when the Box leaves composition. Consuming every
      // change keeps the events from reaching the content beneath.
      while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
  })
}
