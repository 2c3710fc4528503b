/*
 * Renders the settings page of an installed tool. Every action keys on the feed item's application
 * type and the model's channel id, and runs as a coroutine in the application manager's scope. The
 * local act helper also logs a toolAction usage event before it launches. Edits to the name and
 * shell script name are written back by copying settingsModel with just that field changed. The
 * JVM options link opens the user VM options file through OS integration.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import components.layout.ViewDelimiter
import compose.components.LinkButton
import compose.components.form.Field
import compose.views.tools.installed.components.ToolAbout
import jewel.Button
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

/** An installed tool: its card and links, its name and VM options, and rollback and uninstall. */
@Composable
fun Settings(model: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val osIntegration = LocalOsIntegration.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val id = model.feedItem.applicationType
    val channel = model.channelId
    // Logs before launching, so the event is recorded even if the launched block later fails;
    // linkType holds the string form of the selected item.
    fun act(item: FusEnums.UISelectedItem, block: suspend () -> Unit) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
            action = FusEnums.UIAction.ACTION
            generator = FusEnums.UIGenerator.MOUSE
            tool = id
            linkType = item.toString()
        }
        applicationManager.launch { block() }
    }
    View(button = {
        Row {
            // Roll back shows only when the model allows it, and the spacer goes with it, so no
            // gap is left beside Uninstall.
            if (model.canRollBack) {
                Button(
                    i18n.tr("Roll back"),
                    { act(FusEnums.UISelectedItem.ROLLBACK) { applicationManager.rollbackApplication(id, channel) } }
                )
                Spacer(Modifier.width(1.unit))
            }
            Button(i18n.tr("Uninstall"), {
                act(FusEnums.UISelectedItem.UNINSTALL) { applicationManager.uninstallApplication(id, channel) }
                // Navigates to Main right after launching the uninstall, without waiting for it,
                // so the page of a tool being removed is left at once.
                navigator.navigate(Screen.Main)
            }, isDangerous = true)
        }
    }) {
        ToolAbout(model)
        ViewDelimiter()
        Field(label = { Text(i18n.tr("Name")) }) {
            // Shows the custom name when one is set, else the feed name; each reported edit writes
            // customName into a copy of the current settingsModel.
            Input(model.settingsModel.customName ?: model.feedItem.name, {
                applicationManager.launch {
                    applicationManager.applySettingsModel(id, channel, model.settingsModel.copy(customName = it))
                }
            }, Modifier.weight(1f))
        }
        // The field exists only when settingsModel has a shell script name; a null name hides it
        // instead of showing it empty.
        model.settingsModel.shellScriptName?.let { script ->
            Field(label = { Text(i18n.tr("Shell script name")) }) {
                Input(script, {
                    applicationManager.launch {
                        applicationManager.applySettingsModel(
                            id,
                            channel,
                            model.settingsModel.copy(shellScriptName = it)
                        )
                    }
                }, Modifier.weight(1f))
            }
        }
        // Only models with intellij settings get the link to edit JVM options.
        if (model.settingsModel.intellij != null) {
            Field {
                LinkButton(i18n.tr("Edit JVM options")) {
                    applicationManager.launch { applicationManager.openUserVmOptionsFile(id, channel, osIntegration) }
                }
            }
        }
    }
}
