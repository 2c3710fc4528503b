/*
 * Renders the settings card for the Toolbox App itself. It shows the build version with a copy
 * button that fades in on hover, a button that logs a usage statistic and then opens the log file
 * off the UI thread, and a what's-new link when an update has notes. Hover state is a remembered
 * flag set by pointer enter and exit handlers on the whole card. Composition locals supply OS
 * integration, statistics and translations.
 */
package compose.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.res.painterResource
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.COPY_BUTTON_SIZE
import components.CopyToClipboardButton
import compose.components.WhatsNewInAppLink
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.SecondaryText
import compose.components.layout.Card
import compose.components.layout.defaultItemContentPadding
import jewel.Button
import jewel.unit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AppCard(updates: UpdateInfo,
            contentPadding: PaddingValues = defaultItemContentPadding) {
    val osIntegration = LocalOsIntegration.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The scope is tied to this composable, so a pending log-file launch is cancelled if the card
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Kept across recompositions and starting false, so the copy button stays hidden until the
    // pointer first enters the card; each change recomposes the subtitle fade.
    var hover: Boolean by remember { mutableStateOf(false) }
    // Both handlers return false, leaving move events unconsumed so the card's children still
    // receive them.
    val hoverModifier = Modifier.pointerMoveFilter(
            onExit = {
                hover = false
                false
            },

            onEnter = {
                hover = true
                false
            })

    Card(
            title = "Toolbox App",
            subtitle = {
                Row(modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    SecondaryText(Build.version)
                    Spacer(Modifier.width(0.5.unit))
                    // The copy button only shows while the card is hovered
                    FastFadeInOut(hover) {
                        CopyToClipboardButton(Build.version)
                    }
                }
            },
            modifier = hoverModifier,
            contentPadding = contentPadding,
            icon = {
                Image(painterResource("toolbox.svg"),
                        contentDescription = i18n.tra("{{appName}} icon", "appName" to "Toolbox App"))
            },
            actions = {
                Button(i18n.tr("Show log files"), onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        // Logging runs synchronously in the click handler, before the file-opening
                        // coroutine is launched.
                        action = FusEnums.UIAction.LOG
                        generator = FusEnums.UIGenerator.MOUSE
                    }

                    coroutineScope.launch(Dispatchers.IO) {
                        // Runs on Dispatchers.IO so blocking file or process work does not stall
                        // the UI thread.
                        osIntegration.openLogFile()
                    }
                })
            },
            content = {
                if (updates.updateAvailable && updates.whatsNew != null) {
                    // Shown only when an update is available and has what's-new text; an available
                    // update with null whatsNew shows nothing here.
                    WhatsNewInAppLink(updates)
                }
            })
}
