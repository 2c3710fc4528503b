/*
 * Click handler that toggles a project's favorite mark by atomically updating the settings state
 * flow with the project's full path and the inverse of its favorite flag.
 */
package compose.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.update

internal class AddToFavoritesClickAction(
    private val settingsManager: SettingsManager,
    private val entry: ApplicationManagerModelProjectEntry
) : () -> Unit {
    override fun invoke() {
        settingsManager.settings.run { 
            update {
                it.markProjectFavorite(
                    entry.project.fullPath,
                    !entry.project.favorite
                )
            }
        }
    }
}
