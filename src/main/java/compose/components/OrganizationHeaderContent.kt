/*
 * Renders the organization name as an ItemTitle with its boolean flag fixed to true, the localized
 * "Projects from Space" label and the Space title icon.
 */
package compose.components

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

@Composable
internal fun OrganizationHeaderContent(
    organizationName: String,
    i18n: Localizer,
) {
    ItemTitle(
        organizationName,
        Modifier,
        true,
        i18n.tr("Projects from Space"),
        titleSpaceIconContent,
    )
}
