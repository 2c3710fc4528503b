/*
 * Turns the shell-scripts path check into a validator function: a Valid result yields null, and
 * any other result yields its message as a localized string.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults

internal class ShellPathValidator(private val osShellScriptsManager: OsShellScriptsManager) : (String) -> String? {
    override fun invoke(path: String): String? {
        val value = osShellScriptsManager.validateShellPath(path)
        return when (value) {
            ShellScriptsPathValidationResults.Valid -> null
            else -> value.message.toLocalizedString()
        }
    }
}
