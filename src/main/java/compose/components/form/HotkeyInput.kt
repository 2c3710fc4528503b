/*
 * Provides a focusable box that records a keyboard shortcut, shown inside a Field next to an
 * optional Clear button. Recording is tied to focus: a click requests focus, onFocusChanged turns
 * recording on, and the key handler ends it by clearing focus after it stores, clears or cancels.
 * Keys are read from the underlying AWT event so their key codes and modifier masks can go to
 * Hotkey.store. The stored text is parsed back with Hotkey.parse for display.
 */
package compose.components.form

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalI18n
import compose.jewel.cursor
import compose.navigation.Hotkey
import java.awt.event.InputEvent.ALT_DOWN_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.META_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.KeyEvent
import jewel.Button
import jewel.Label
import jewel.unit
import unnamed.DIVIDER_COLOR
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Keys that only act as modifiers; pressing one alone must not finish recording, because the user
 * is still building the chord.
 */
private val modifierKeys =
    setOf(KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_ALT_GRAPH)

/**
 * Records a key chord: once clicked, the next key pressed with a modifier becomes the [value] (in
 * [Hotkey.store]'s form, shown in the UI language's key names); Backspace or Delete clears it, Escape stops recording.
 */
@Composable
fun HotkeyInput(value: String, onValueChange: (String) -> Unit, descriptionText: String) {
    val i18n = LocalI18n.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Mirrors focus and is only ever set through onFocusChanged.
    var recording by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colors
    Field(label = { Label(descriptionText) }) {
        Box(
            Modifier.widthIn(min = 20.unit)
                .border(
                    1.dp,
                    if (recording) colors.primary
                    else if (hovered) colors.onSurface.copy(alpha = .5f)
                    else DIVIDER_COLOR.current,
                    MaterialTheme.shapes.small
                )
                .focusRequester(focusRequester)
                .onFocusChanged { recording = it.isFocused }
                .onPreviewKeyEvent { event ->
                    val key = event.awtEventOrNull
                    // Key-up events, and events with no AWT source, are consumed while recording
                    // and passed on otherwise.
                    if (event.type != KeyEventType.KeyDown || key == null) return@onPreviewKeyEvent recording
                    // Only Ctrl, Meta, Alt and Shift count; every other extended-modifier bit,
                    // such as AltGr or the mouse buttons, is masked out.
                    val modifiers =
                        key.modifiersEx and (CTRL_DOWN_MASK or META_DOWN_MASK or ALT_DOWN_MASK or SHIFT_DOWN_MASK)
                    // Order matters. A lone modifier key keeps recording. Any key with a modifier
                    // is stored, so Shift+Delete becomes a shortcut rather than clearing.
                    // Backspace or Delete alone clears the value. Escape alone falls through and
                    // stops recording with no change. Any other key without a modifier is consumed
                    // and ignored. For example, Ctrl+K is stored as Hotkey.store(VK_K,
                    // CTRL_DOWN_MASK).
                    when {
                        key.keyCode in modifierKeys -> return@onPreviewKeyEvent true
                        modifiers != 0 -> onValueChange(Hotkey.store(key.keyCode, modifiers))
                        key.keyCode == KeyEvent.VK_BACK_SPACE || key.keyCode == KeyEvent.VK_DELETE -> onValueChange("")
                        key.keyCode != KeyEvent.VK_ESCAPE -> return@onPreviewKeyEvent true
                    }
                    // Reached after storing, clearing or Escape; dropping focus turns recording
                    // off through onFocusChanged.
                    focusManager.clearFocus()
                    true
                }
                .focusable(interactionSource = interactionSource)
                .clickable(interactionSource, null) {
                    // A click toggles: it stops recording when the box already has focus and
                    // starts it otherwise.
                    if (recording) focusManager.clearFocus() else focusRequester.requestFocus()
                }
                .cursor(PointerIcon.Hand)
                .padding(horizontal = 1.unit, vertical = 0.75.unit),
        ) {
            // While recording, a prompt is shown; an empty value shows "None"; otherwise the
            // parsed hotkey's full label appears, or the raw stored string when Hotkey.parse
            // returns null.
            Text(
                when {
                    recording -> i18n.tr("Press a shortcut…")
                    value.isEmpty() -> i18n.tr("None")
                    else -> Hotkey.parse(value)?.hotkeyShortcutFull ?: value
                },
                color = if (recording || value.isEmpty()) SECONDARY_TEXT_COLOR.current else Color.Unspecified,
            )
        }
        // Clear is offered only when there is a value, and it stores the empty string, just as
        // Backspace does.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(1.unit))
            Button(i18n.tr("Clear"), onClick = { onValueChange("") })
        }
    }
}
