package compose.components.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Calls [onEscape] when Escape is pressed while this element or a child has focus, and consumes the key. */
fun Modifier.keyboardActions(onEscape: () -> Unit) = onPreviewKeyEvent {
  // Only KeyDown is handled, so the KeyUp of the same press is not consumed.
  if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
    onEscape()
    // Returning true keeps the Escape from children, because preview handlers run before them.
    true
  } else false
}
