package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class ProjectTitleContent(
    private val project: ApplicationManagerModelProjectEntry,
    private val spaceInstanceDomains: List<String>,
    private val i18n: Localizer
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(title: String) {
        // Checks just this one project against the known Space domains.
        val isClonedFromSpace = listOf(project).isClonedFromSpace(spaceInstanceDomains, VcsSpaceDomain)
        // Shows the project's own name; the title argument passed in is not used.
        ItemTitle(project.project.name, showIcon = isClonedFromSpace, iconTooltip = i18n.tr("Project from Space"), inlineContent = titleSpaceIconContent)
    }
}
