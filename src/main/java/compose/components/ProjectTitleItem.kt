package compose.components

import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class ProjectTitleItem(
    private val project: ApplicationManagerModelProjectEntry,
    private val spaceInstanceDomains: List<String>,
    private val i18n: Localizer
) : (String, Composer?, Int) -> Unit {
    override fun invoke(
        name: String,
        composer: Composer?,
        changed: Int
    ) {
        var changed = changed
        // When the caller gave no state for the name, ask the composer: 4 means changed, 2 means
        // unchanged.
        if (changed and 14 == 0) {
            changed = changed or 
                if (composer?.changed(name) == true) 4 else 2
        }
        // Skips only when the name is known unchanged and the composer is skipping.
        if (changed and 91 xor 18 == 0 && composer?.skipping == true) {
            composer.skipToGroupEnd()
            return
        }
        val isClonedFromSpace = isClonedFromSpace(
            listOf(project),
            spaceInstanceDomains,
            VcsSpaceDomainName
        )
        ItemTitle(
            name,
            null,
            isClonedFromSpace,
            i18n.tr("Project from Space"),
            titleSpaceIconContent,
            composer,
            32768 or (changed and 14),
            2,
        )
    }
}
