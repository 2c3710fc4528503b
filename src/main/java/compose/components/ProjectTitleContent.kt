package compose.components

import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class ProjectTitleContent(
    private val project: ApplicationManagerModelProjectEntry,
    private val spaceInstanceDomains: List<String>,
    private val i18n: Localizer
) : (String, Composer?, Int) -> Unit {
    override fun invoke(
        title: String,
        composer: Composer?,
        changed: Int
    ) {
        // Skips recomposition only when the changed bits say no parameter changed and the composer
        // allows skipping; a null composer never skips.
        if ((changed and 81) xor 16 == 0 && composer?.skipping == true) {
            composer.skipToGroupEnd()
            return
        }
        // Checks just this one project against the known Space domains.
        val isClonedFromSpace = isClonedFromSpace(
            listOf(project),
            spaceInstanceDomains,
            VcsSpaceDomain
        )
        // Shows the project's own name; the title argument passed in is not used.
        ItemTitle(
            project.project.name,
            null,
            isClonedFromSpace,
            i18n.tr("Project from Space"),
            titleSpaceIconContent,
            composer,
            32768,
            2,
        )
    }    
}
