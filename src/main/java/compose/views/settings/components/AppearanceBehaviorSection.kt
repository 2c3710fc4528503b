/*
 * Renders the appearance and behavior part of the settings screen as a run of form rows: language,
 * theme, launch at startup, automatic updates, update channel, usage statistics and a global
 * shortcut. Every control reads one collected settings snapshot and writes back by copying the
 * whole settings value through the flow's update function, which recomposes the section with the
 * new values. The channel picker appears only when the update info lists more than one level, and
 * the shortcut input only off Linux Wayland. A "Beta" marker beside the language selector fades in
 * for any language other than EN.
 */
package compose.views.settings.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.decorations.defaultTween
import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.HotkeyInput
import compose.jewel.SimpleHtmlView
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

import jewel.DropdownItem
import jewel.Label
import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.Select
import jewel.unit

import kotlinx.coroutines.flow.update

import unnamed.WARNING_TEXT_COLOR

@Composable
fun AppearanceBehaviorSection(
    updates: UpdateInfo,
) {
    // The managers and translator come from composition locals provided higher in the tree rather
    // than from parameters.
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val themeManager = LocalThemeManager.current

    // The settings flow is a MutableStateFlow, and collecting it as state makes every read of
    // settings.value below trigger recomposition after any write to the flow.
    val settings = settingsManager.settings.collectAsState()

    Field(
        row2 = {
            val languages = UILanguage.values().filter { applicationLanguage ->
                // Hide the ABRACADABRA language unless internal mode is enabled
                (settings.value.`internal`.enabled || applicationLanguage != UILanguage.ABRACADABRA)
            }

            val items = languages.map {
                // Each dropdown item carries the enum value itself, so onValueChange receives a
                // UILanguage directly.
                DropdownItem(
                    text = it.title,
                    value = it,
                )
            }

            Select(
                items = items,
                value = settings.value.ui.language,
                onValueChange = { newLang ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        // The statistics event is logged before the setting is written, and it
                        // sends the new language as the enum's toString text.
                        action = FusEnums.UIAction.CHANGE_LANGUAGE
                        generator = FusEnums.UIGenerator.MOUSE
                        language = newLang.toString()
                    }

                    settingsManager.settings.update {
                        // MutableStateFlow.update reapplies this lambda until its compare-and-set
                        // succeeds, so only ui.language changes and a concurrent write to another
                        // field is not overwritten.
                        it.copy(ui = it.ui.copy(language = newLang))
                    }
                },
            )

            val betaColor = animateColorAsState(
                targetValue = if (settings.value.ui.language == UILanguage.EN) Color.Transparent else WARNING_TEXT_COLOR.current,
                animationSpec = defaultTween()
            )
            Text(
                "Beta",
                modifier = Modifier.absoluteOffset(0.35.unit, (-0.25).unit),
                color = betaColor.value,
                style = MaterialTheme.typography.overline
            )
        }
    ) {
        // The trailing lambda is the Field's label slot, while row2 holds the controls.
        Label(
            i18n.tr("Language:")
        )
    }

    Field(
        row2 = {
            ToggleButtonGroup(
                selectedValue = settings.value.ui.theme,
                items = buildList {
                    add(ToggleButtonItem(value = Theme.Light, content = i18n.tr("Light")))
                    // With system theme support the buttons read Light, System, Dark; without it,
                    // only Light and Dark.
                    if (themeManager.isSystemThemeSupported()) {
                        add(ToggleButtonItem(value = Theme.System, content = i18n.tr("System")))
                    }
                    add(ToggleButtonItem(value = Theme.Dark, content = i18n.tr("Dark")))
                },
                onSelectedChanged = { newTheme ->
                    settingsManager.settings.update {
                        it.copy(ui = it.ui.copy(theme = newTheme))
                    }
                },
            )
        },
    ) { Label(i18n.tr("Theme:")) }

    // The lambda's settings parameter is the current flow value and shadows the collected state of
    // the same name.
    BooleanPreference(
        value = settings.value.autostart,
        onChange = {
            settingsManager.settings.update { settings ->
                settings.copy(autostart = it)
            }
        },
        text = i18n.tr("Launch {0} at system startup", "Toolbox App")
    )

    // tra fills the named appName placeholder, whereas the startup text uses tr with a positional
    // {0}.
    BooleanPreference(
        value = settings.value.update.installAutomatically,
        onChange = { newValue ->
            settingsManager.settings.update {
                it.copy(
                    update = it.update.copy(
                        installAutomatically = newValue,
                    )
                )
            }
        },
        text = i18n.tra("Update {{appName}} automatically", "appName" to "Toolbox App")
    )

    /**
     * Allow changing update quality only when more than one  option is available.
     */
    if (updates.filter.levels.count() > 1) {
        // The stored quality is matched against the offered levels by its order field, not by
        // object equality.
        val selectedQuality: ApplicationQuality = settings.value.update.filter.quality

        // The last level in the list counts as the warning level, and the selected radio item is
        // the first level whose order equals the stored quality's order, or null when none does.
        Field(
            label = {
                Label(
                    text = i18n.tr("Update to"),
                )
            },
            content = {
                val warnQuality = updates.filter.levels.last()

                val items = updates.filter.levels.map {
                    // Any level whose order equals the last level's order is drawn in the warning
                    // colour, so with levels of order 1, 2 and 3 only the third is highlighted.
                    RadioItem(
                        value = it,
                        content = i18n.lookup(it.name, it.nameTranslated),
                        description = it.description,
                        color = if (it.order == warnQuality.order) WARNING_TEXT_COLOR.current else null
                    )
                }

                RadioButtonGroup(
                    items = items,
                    selectedValue = updates.filter.levels.firstOrNull { it.order == selectedQuality.order },
                    modifier = Modifier.padding(start = 20.dp),
                    onSelectedChanged = { quality ->
                        settingsManager.settings.update {
                            // The chosen level object is stored three copies deep, under update,
                            // then filter, then quality.
                            it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = quality)))
                        }
                    },
                )
            }
        )
    }


    // Disabling this only flips statistics.enabled, and the logging calls in this section do not
    // check the flag.
    BooleanPreference(
        value = settings.value.statistics.enabled,
        onChange = {
            settingsManager.settings.update { settings ->
                settings.copy(statistics = settings.statistics.copy(enabled = it))
            }
        },
        text = i18n.tr("Send anonymous usage statistics to JetBrains"),
        helpDescription = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
        helpContent = {
            MaterialTheme(
                typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)
            ) {
                // The help text swaps body2 in for body1 via the surrounding theme, and its link
                // text is translated separately from the sentence before it.
                SimpleHtmlView(
                    html = i18n.tr("We are asking for your permission to send feature usage statistics to us. This data is anonymous and does not contain your personal information. JetBrains collects it only for internal use and will never share it with a third party. For additional details please see our ") +
                            " <a href=\"https://vendor.example/company/privacy.html\">${i18n.tr("privacy policy")}</a>",
                )
            }
        }
    )

    // Under Wayland on Linux the shortcut row is left out completely, while any stored hotkey
    // stays in the settings.
    if (!OS.isLinuxWayland()) {
        val hotkey = settings.value.ui.hotkey
        // The hotkey is kept as the raw string that HotkeyInput reports.
        HotkeyInput(
            value = hotkey,
            onValueChange = { selectedHotkey: String ->
                settingsManager.settings.update {
                    it.copy(ui = it.ui.copy(hotkey = selectedHotkey))
                }
            },
            descriptionText = i18n.tra("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
        )
    }
}
