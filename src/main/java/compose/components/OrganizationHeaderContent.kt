package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.layout.ItemTitle

internal class OrganizationHeaderContent(
    private val organizationName: String,
    private val i18n: Localizer,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() =
        ItemTitle(organizationName, showIcon = true, iconTooltip = i18n.tr("Projects from Space"), inlineContent = titleSpaceIconContent)
}
