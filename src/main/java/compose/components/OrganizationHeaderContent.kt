package compose.components

import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class OrganizationHeaderContent(
    private val organizationName: String,
    private val i18n: Localizer,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // Recomposes unless the changed bits show no change and the composer is skipping; the
        // composer is assumed non-null here.
        if (changed and 11 xor 2 != 0 || !composer!!.skipping) {
            ItemTitle(
                organizationName,
                null,
                true,
                i18n.tr("Projects from Space"),
                titleSpaceIconContent,
                composer,
                33152,
                2,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
