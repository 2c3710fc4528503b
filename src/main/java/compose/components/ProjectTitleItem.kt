package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class ProjectTitleItem(
    private val project: ApplicationManagerModelProjectEntry,
    private val spaceInstanceDomains: List<String>,
    private val i18n: Localizer
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(name: String) {
        val isClonedFromSpace = listOf(project).isClonedFromSpace(spaceInstanceDomains, VcsSpaceDomainName)
        ItemTitle(name, showIcon = isClonedFromSpace, iconTooltip = i18n.tr("Project from Space"), inlineContent = titleSpaceIconContent)
    }
}
