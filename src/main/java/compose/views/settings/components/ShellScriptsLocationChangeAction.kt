/*
 * Serves as the callback of the scripts location field. It trims the path and saves null when the
 * result is empty or equals the default path's absolute form; otherwise it saves the trimmed path.
 * The value goes into the shell scripts part of the settings state flow.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

/** Saves a validated scripts location; the default location is saved as no choice. */
internal class ShellScriptsLocationChangeAction(
    private val settingsManager: SettingsManager,
    private val osShellScriptsManager: OsShellScriptsManager,
) : (String) -> Unit {
    override fun invoke(path: String) {
        // A path with only surrounding spaces around the default location also becomes null after
        // trimming.
        val location = path.trim().takeUnless { it.isEmpty() || it == osShellScriptsManager.defaultPath.absolutePath }
        // update does an atomic read-modify-write, so a concurrent change to another setting is
        // not lost.
        settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(location = location)) }
    }
}
