/*
 * A copy button. A click puts the text on the AWT system clipboard and sets a remembered flag,
 * which swaps the icon and label to the checkmark state. An effect keyed on that flag resets it
 * after 2000 ms.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.demo.LocalI18n
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import jewel.IconButton
import jewel.icons.icon.checkmark
import jewel.icons.icon.copy
import jewel.unit
import kotlinx.coroutines.delay
import jewel.icons.Icon as Icons

val COPY_BUTTON_SIZE = 3.unit

/** Puts [text] on the system clipboard; a checkmark stands in for the icon for two seconds after. */
@Composable
fun CopyToClipboardButton(text: String) {
    val i18n = LocalI18n.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so only a change of the flag restarts the timer. A second click while the
    // checkmark shows leaves the flag true and does not extend the two seconds.
    LaunchedEffect(copied) {
        delay(2000)
        copied = false
    }
    IconButton(
        if (copied) Icons.checkmark else Icons.copy,
        2.unit,
        COPY_BUTTON_SIZE,
        i18n.tr(if (copied) "Copied" else "Copy to clipboard"),
        onClick = {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            copied = true
        },
    )
}
