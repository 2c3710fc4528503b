package compose

import compose.navigation.Hotkey

/** A window key binding; preview ones run before the focused element sees the key. */
class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Boolean)
