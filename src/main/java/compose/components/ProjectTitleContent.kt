/*
 * Title for one project entry: its boolean flag is set only when the project counts as cloned from
 * one of the given Space domains.
 */
package compose.components

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

@Composable
internal fun ProjectTitleContent(
    project: ApplicationManagerModelProjectEntry,
    spaceInstanceDomains: List<String>,
    i18n: Localizer
) {
    // Wraps the single entry in a list so the list check can be reused, reading each VCS domain
    // through VcsSpaceDomain.
    val isClonedFromSpace = listOf(project).isClonedFromSpace(
        spaceInstanceDomains,
        VcsSpaceDomain
    )
    // Shows the project's own name.
    ItemTitle(
        project.project.name,
        Modifier,
        isClonedFromSpace,
        i18n.tr("Project from Space"),
        titleSpaceIconContent,
    )
}
