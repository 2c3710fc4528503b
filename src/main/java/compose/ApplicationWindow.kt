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
     * Shortcuts start disabled unless enabled is set; pass the result to removeShortcut.
     */
    fun addShortcut(hotkey: Hotkey, enabled: Boolean = false, action: () -> Boolean): Shortcut

    fun removeShortcut(shortcut: Shortcut)

    val defaultKeyAction: Map<KeyEventType, (KeyEvent) -> Boolean>

}
