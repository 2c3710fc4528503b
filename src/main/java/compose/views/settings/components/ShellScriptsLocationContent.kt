/*
 * Shows the shell-scripts location as a path input. Its value comes from the manager applied to
 * the current settings, and its placeholder is the manager's default path. Edits go through a
 * change action built from the settings and shell-scripts managers and are checked by
 * ShellPathValidator.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.form.PathInput

internal class ShellScriptsLocationContent(
    private val osShellScriptsManager: OsShellScriptsManager,
    private val i18n: Localizer,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Reading settings.value here subscribes this composable to the settings state, so the
        // displayed location updates whenever the settings change.
        PathInput(
            osShellScriptsManager.shellScriptsLocation(settings.value),
            ShellScriptsLocationChangeAction(settingsManager, osShellScriptsManager),
            i18n.tr("Change…"),
            label = i18n.tr("Shell scripts location"),
            placeholder = osShellScriptsManager.defaultPath.absolutePath,
            hint = i18n.tr(
                "Specify a directory from the system PATH where the generated command line scripts " +
                        "for every installed tool will be stored"
            ),
            validator = ShellPathValidator(osShellScriptsManager),
        )
    }
}
