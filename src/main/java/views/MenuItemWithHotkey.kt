/*
 * Lays out a menu row with the label taking all the width left over and the hotkey's full shortcut
 * text at the end, with a 2-unit (16 dp) gap, in the secondary text colour.
 */
package views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.navigation.Hotkey
import jewel.unit
import unnamed.SECONDARY_TEXT_COLOR

/** Menu row: label, then the hotkey in the secondary colour at the end. */
@Composable
fun MenuItemWithHotkey(label: String, hotkey: Hotkey) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f))
        Text(hotkey.hotkeyShortcutFull, Modifier.padding(start = 2.unit), SECONDARY_TEXT_COLOR.current)
    }
}
