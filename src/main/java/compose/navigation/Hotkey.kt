package compose.navigation

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import com.jetbrains.toolbox.OS
import java.awt.event.InputEvent.ALT_DOWN_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.META_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.InputEvent.getModifiersExText
import java.awt.event.KeyEvent.getKeyText
import java.awt.event.KeyEvent as AwtKey
import javax.swing.KeyStroke

/**
 * An AWT key code with AWT extended modifier masks; key and modifier names are AWT's, so they follow the UI language.
 */
class Hotkey(val keyCode: Int, val modifiers: Int = 0) {
    /**
     * The modifiers must match exactly: with Ctrl+Shift held, a Ctrl-only hotkey does not fire.
     * Only these four masks are compared.
     */
    fun matches(event: KeyEvent): Boolean {
        val pressed = (if (event.isCtrlPressed) CTRL_DOWN_MASK else 0) or
            (if (event.isMetaPressed) META_DOWN_MASK else 0) or
            (if (event.isAltPressed) ALT_DOWN_MASK else 0) or (if (event.isShiftPressed) SHIFT_DOWN_MASK else 0)
        return event.key.nativeKeyCode == keyCode && pressed == modifiers
    }

    val hotkeyShortcutFull: String get() = stringify(keyCode, modifiers)

    companion object {
        // With no modifiers this gives the key name alone, with no leading "+".
        fun stringify(keyCode: Int, modifiers: Int = 0): String =
            if (modifiers == 0) getKeyText(keyCode) else getModifiersExText(modifiers) + "+" + getKeyText(keyCode)

        /** The form a hotkey is kept in, the same in every language: AWT's key stroke text, e.g. "shift ctrl T". */
        fun store(keyCode: Int, modifiers: Int): String =
            KeyStroke.getKeyStroke(keyCode, modifiers).toString().replace("pressed ", "")

        /** The hotkey kept as [stored] ([store]'s form), or null. */
        fun parse(stored: String): Hotkey? = KeyStroke.getKeyStroke(stored)
            ?.let {
                // Only the four masks that matches() builds are kept, so other bits set by
                // KeyStroke never block a match.
                Hotkey(
                    it.keyCode,
                    it.modifiers and (CTRL_DOWN_MASK or META_DOWN_MASK or ALT_DOWN_MASK or SHIFT_DOWN_MASK)
                )
            }
    }
}

/** Cmd on macOS, Ctrl elsewhere. */
private val primary = if (OS.isMac) META_DOWN_MASK else CTRL_DOWN_MASK

val navigateBack = Hotkey(AwtKey.VK_ESCAPE)
val navigateToSettings = Hotkey(AwtKey.VK_COMMA, primary)
/**
 * Needs all three modifiers held, and no others.
 */
val navigateToKitchenSink = Hotkey(AwtKey.VK_K, primary or SHIFT_DOWN_MASK or ALT_DOWN_MASK)
val checkForUpdates = Hotkey(AwtKey.VK_R, primary)
val quitApp = Hotkey(AwtKey.VK_Q, primary)
val updateToolbox = Hotkey(AwtKey.VK_U, primary)
val projectAddToFavorites = Hotkey(AwtKey.VK_D, primary)
val projectHide = Hotkey(AwtKey.VK_DELETE, primary)
