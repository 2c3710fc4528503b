/*
 * Fills a rich tooltip with one row: the localized word "Clear", then the Escape key's hotkey text
 * in secondary style.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.Localizer

import compose.components.decorations.SecondaryText
import compose.jewel.RichTooltip
import compose.navigation.Hotkey

import java.awt.event.KeyEvent

import jewel.unit

@Composable
internal fun SearchInputTooltip(i18n: Localizer) {
    RichTooltip {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Both texts align by baseline, so they share one text line, and the end padding keeps
            // the label apart from the hotkey.
            Text(
                text = i18n.tr("Clear"),
                modifier = Modifier.alignByBaseline().padding(end = 1.unit)
            )
            SecondaryText(Hotkey.stringify(keyCode = KeyEvent.VK_ESCAPE), Modifier.alignByBaseline())
        }
    }
}
