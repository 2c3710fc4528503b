/*
 * Renders an ItemTitle with a name supplied by the caller rather than the project's own name; the
 * flag is set only when the single-entry list counts as cloned from a listed Space domain, with
 * domains read through VcsSpaceDomainName.
 */
package compose.components

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

@Composable
internal fun ProjectTitleItem(
    project: ApplicationManagerModelProjectEntry,
    spaceInstanceDomains: List<String>,
    i18n: Localizer,
    name: String
) {
    val isClonedFromSpace = listOf(project).isClonedFromSpace(
        spaceInstanceDomains,
        VcsSpaceDomainName
    )
    ItemTitle(
        name,
        Modifier,
        isClonedFromSpace,
        i18n.tr("Project from Space"),
        titleSpaceIconContent,
    )
}
