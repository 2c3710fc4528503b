/*
 * Callable that marks the entry's project hidden in settings, keyed by its full path.
 */
package compose.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.update

class HideProject(
  private val settingsManager: SettingsManager,
  private val entry: ApplicationManagerModelProjectEntry
) : () -> Unit {

  override fun invoke() {
    // update reapplies the lambda if settings change concurrently, so no edit is lost.
    settingsManager.settings.update { settings ->
      settings.markProjectHidden(
        entry.project.fullPath,
        true
      )
    }
  }
}
