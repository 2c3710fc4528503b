package jewel

import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.delay

/** Milliseconds an [Input] waits after the last keystroke before it reports the text. */
val LocalOnInputEventDelay = compositionLocalOf { 0 }

/**
 * A single-line text field. Typing shows at once; [onValueChange] gets the text once typing has paused for
 * [LocalOnInputEventDelay].
 */
@Composable
fun Input(
  value: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  label: String? = null,
  visualTransformation: VisualTransformation = VisualTransformation.None,
) {
  // Even at the default of 0, reporting happens in a coroutine after the delay, not inside the
  // keystroke handler.
  val delayMillis = LocalOnInputEventDelay.current
  // A pending report calls the latest callback, not the one captured when typing began.
  val report by rememberUpdatedState(onValueChange)
  // Seeded from `value` only once; later outside values arrive through the effect below.
  var text by remember { mutableStateOf(value) }
  var focused by remember { mutableStateOf(false) }
  // Typed text not yet reported; while there is some, or while the user is in the field, a new value from outside does
  // not overwrite it.
  var unreported by remember { mutableStateOf<String?>(null) }
  // Keyed on focus as well, so an outside value that arrived during editing is adopted when the
  // field loses focus with nothing pending.
  LaunchedEffect(value, focused) { if (unreported == null && !focused) text = value }
  // Each keystroke changes `unreported`, which restarts this effect and cancels the previous
  // delay. Only the text at the pause is reported: typing "a" then "b" within the delay reports
  // "ab" once.
  LaunchedEffect(unreported) {
    val typed = unreported ?: return@LaunchedEffect
    delay(delayMillis.toLong())
    // Cleared before reporting, so outside values can be adopted again.
    unreported = null
    report(typed)
  }
  OutlinedTextField(
    text, { text = it; unreported = it }, modifier.onFocusChanged { focused = it.isFocused },
    label = label?.let { { Text(it) } }, visualTransformation = visualTransformation, singleLine = true,
  )
}
