/*
 * Turns the auto-update switch into a settings change: each call rewrites the shared settings and
 * replaces only the tools' updateAllAutomatically flag.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class AutoUpdateToggle(private val settingsManager: SettingsManager) :
    (Boolean) -> Unit {
    override fun invoke(updateAllAutomatically: Boolean) {
        // update reruns the copy if another writer changes the settings in between, so no
        // concurrent edit is lost.
        settingsManager.settings.update { s ->
            s.copy(
                tools = s.tools.copy(
                    updateAllAutomatically = updateAllAutomatically
                )
            )
        }
    }

}
