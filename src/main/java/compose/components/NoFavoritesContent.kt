/*
 * Shown when there are no favorite projects: it renders a localized tagged message whose link
 * leads to the Space projects page, and it opens links through the OS integration manager.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.i18n.Localizer
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

@Composable
internal fun NoFavoritesContent(
    spaceInstances: List<SpaceServiceInstance>,
    domain: String,
    i18n: Localizer,
    osIntegrationManager: OSIntegrationManager,
) {
    TaggedText(
        i18n.tra(
            "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
            "projectsURL" to (
                (
                    spaceInstances.find {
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
    )
}
