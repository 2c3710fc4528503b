/*
 * Builds the Tools section of the settings, opened and closed by the caller's state and callback.
 * It collects the settings and disk usage as state. The settings toggles write through
 * settingsManager.settings.update, and a new install location is applied in the application
 * manager's coroutine scope. The leftover directory field appears only when their summed size is
 * above zero, and shows that size formatted through a derived state.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsShellScriptsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.humanFileSize
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.FormFields
import compose.components.form.PathInput
import compose.components.form.formField
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import unnamed.APP_HORIZONTAL_PADDING
import java.io.File

/**
 * The collapsible Tools section: where tools and their shell scripts go, their updates, and the disk space they leave.
 */
@Composable
fun ToolsSection(onViewToggle: () -> Unit, viewExpanded: Boolean) {
    val settingsManager = LocalSettingsManager.current
    val settings = settingsManager.settings.collectAsState()
    val applicationManager = LocalApplicationManager.current
    val shellScriptsManager = LocalOsShellScriptsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val diskUsage = LocalDiskUsage.current.usage.collectAsState()
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val layoutDirection = LocalLayoutDirection.current
    // Keyed on the State object, which stays the same across recompositions. The derived state
    // recomputes only when the usage value changes; directories without info count as 0.
    val leftovers = remember(diskUsage) {
        derivedStateOf { humanFileSize(diskUsage.value.leftoverDirectories.sumOf { it.directoryInfo?.size ?: 0 }, 1) }
    }

    CollapsibleSection(title = i18n.tr("Tools"), expanded = viewExpanded, onClick = onViewToggle) {
        Field {
            // The validator accepts an existing directory or a path that does not exist yet. A
            // path naming an existing file gets the error text.
            PathInput(
                settings.value.installLocation.orEmpty(),
                { applicationManager.launch { applicationManager.updateToolsInstallLocation(it) } },
                i18n.tr("Change…"),
                label = i18n.tr("Tools install location"),
                placeholder = "",
                hint = i18n.tr("The directory where new tools are installed"),
                validator = {
                    if (File(it).isDirectory || !File(it).exists()) null
                    else i18n.tr("The specified path is not a directory")
                },
            )
        }
        Column(Modifier.formField(FormFields.ShellScripts)) {
            BooleanPreference(i18n.tr("Generate shell scripts"), settings.value.shellScripts.enabled, { on ->
                settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(enabled = on)) }
            })
            // The location field shows, animated, only while script generation is on.
            AnimatedVisibility(settings.value.shellScripts.enabled) {
                Field {
                    ShellScriptsLocationContent(shellScriptsManager, i18n, settings, settingsManager)
                        .run { this@AnimatedVisibility.Content() }
                }
            }
        }
        // The handler is built anew on each recomposition from the settings manager.
        BooleanPreference(
            i18n.tr("Update all tools automatically"),
            settings.value.tools.updateAllAutomatically,
            AutoUpdateToggle(settingsManager)
        )
        // Shown as on only when channelHistory is exactly 1; any other value shows as off.
        BooleanPreference(
            i18n.tr("Remove previous versions after an update"),
            settings.value.channelHistory == 1,
            RemoveOldBuildsToggleHandler(settingsManager)
        )
        Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) {
            RemoveOldToolsBuildsContent(diskUsage, i18n, applicationManager).run { Content() }
        }
        Field { DownloadCacheHint(i18n)() }
        // Sums the sizes again here; the field appears only when the total is above zero.
        AnimatedVisibility(diskUsage.value.leftoverDirectories.sumOf { it.directoryInfo?.size ?: 0 } > 0) {
            // Receives the derived State rather than a string, so the field reads the formatted
            // size itself.
            LeftoverToolsField(layoutDirection, i18n, statisticsManager, navigator, leftovers)(this)
        }
    }
}
