package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import kotlinx.coroutines.flow.update

/**
 * Sets the enabled flag of the tools settings, leaving every other setting as it was.
 */
internal class RemoveOldBuildsToggleHandler(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        // update retries the copy if the settings change concurrently, so a parallel edit is not
        // lost.
        settingsManager.settings.update { settings ->
            settings.copy(tools = settings.tools.copy(enabled = newValue))
        }
    }
}
