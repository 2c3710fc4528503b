package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

/**
 * Keeps one build per tool while on (the default history while off), leaving every other setting as it was.
 */
internal class RemoveOldBuildsToggleHandler(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        // update retries the copy if the settings change concurrently, so a parallel edit is not
        // lost.
        settingsManager.settings.update { settings ->
            settings.copy(channelHistory = if (newValue) 1 else SelfSettings().channelHistory)
        }
    }
}
