package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import compose.ApplicationWindow
import compose.Shortcut
import compose.navigation.Hotkey

/** Adds window shortcuts that consume their key and collects them in shortcuts for removal. */
class ShortcutSubscriptionScope(private val shortcuts: MutableList<Shortcut>, private val window: ApplicationWindow) {
  fun addShortcut(key: Key, onPreview: Boolean = false, action: () -> Unit) =
    addShortcut(Hotkey(key.nativeKeyCode), onPreview, action)

  fun addShortcut(hotkey: Hotkey, onPreview: Boolean = false, action: () -> Unit) {
    // The handler returns true, so the key counts as consumed. The returned Shortcut is kept in
    // shortcuts, so the owner can remove it later.
    shortcuts += window.addShortcut(hotkey, onPreview) { action(); true }
  }
}
