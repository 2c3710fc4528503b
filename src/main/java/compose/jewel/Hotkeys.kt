/*
 * Ties hotkeys to window actions for as long as a composable stays in composition, and draws
 * tooltips that name an action together with its shortcut. HotkeyEffect subscribes through
 * DisposableShortcutSubscription. BoxWithHotkey pairs that binding with a tooltip, so the key and
 * the hover hint describe the same action.
 */
package compose.jewel

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.navigation.Hotkey
import jewel.unit
import unnamed.DisposableShortcutSubscription
import unnamed.SECONDARY_TEXT_COLOR

/** Binds hotkey to action on the window while composed. */
@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
  // Reading the action through updated state lets the registered shortcut call the newest lambda
  // instead of the one captured when it was added.
  val currentAction by rememberUpdatedState(action)
  DisposableShortcutSubscription(hotkey) { addShortcut(hotkey) { currentAction() } }
}

/** content with hotkey bound to onClick and a tooltip naming both. */
@Composable
fun BoxWithHotkey(hotkey: Hotkey, title: String, onClick: () -> Unit, content: @Composable () -> Unit) {
  HotkeyEffect(hotkey, onClick)
  TooltipArea(tooltip = { HotkeyTooltip(title, hotkey) }, content = content)
}

@Composable
fun HotkeyTooltip(text: String, hotkey: Hotkey) {
  Surface(elevation = 4.dp) {
    Row(Modifier.padding(1.unit, .5.unit)) {
      // Both texts align by their baselines, and the shortcut follows in the secondary colour
      // after a 1-unit gap.
      Text(text, Modifier.alignByBaseline().padding(end = 1.unit))
      Text(hotkey.hotkeyShortcutFull, Modifier.alignByBaseline(), SECONDARY_TEXT_COLOR.current)
    }
  }
}
