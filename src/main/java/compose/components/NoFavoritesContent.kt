package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.i18n.Localizer
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

internal class NoFavoritesContent(
    private val spaceInstances: List<SpaceServiceInstance>,
    private val domain: String,
    private val i18n: Localizer,
    private val osIntegrationManager: OSIntegrationManager,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // Recomposes unless the changed bits show no change and the composer is skipping; the
        // composer is assumed non-null here.
        if (changed and 11 xor 2 != 0 || !composer!!.skipping) {
            TaggedText(
                i18n.tra(
                    "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                    "projectsURL" to (
                        (
                            spaceInstances.find {
                                    // First instance with an equal domain wins if several match.
                                    it.domain ==
                                        domain
                                }
                        )?.instanceUrl ?: "https://$domain"
                    ) + "/p",
                    "appName" to "Toolbox App"
                ),
                Modifier.padding(
                    horizontal = APP_HORIZONTAL_PADDING,
                    vertical = 0.75.unit,
                ),
                OpenUrlAction(osIntegrationManager),
                null,
                composer,
                0,
                8,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
