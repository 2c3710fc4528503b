package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.Frame

interface ApplicationWindow {

    val window: Frame?

    val handle: Long

    fun preventWindowFocusLoss(callback: () -> Unit)

    /**
     * With onPreviewEvent the shortcut runs before the focused element sees the key; pass the result to removeShortcut.
     */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean): Shortcut

    fun removeShortcut(shortcut: Shortcut)

    val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean>

}
