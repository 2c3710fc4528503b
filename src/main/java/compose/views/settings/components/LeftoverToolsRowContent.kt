package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.Link
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp
import compose.navigation.Navigator

import jewel.unit

/**
 * Row content for the leftover-tools setting, written as a class with a composable invoke taking
 * the RowScope. Disk usage is passed in as State, so the text recomposes when the value changes
 * without rebuilding this object.
 */
internal class LeftoverToolsRowContent(
    private val localizer: Localizer,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val humanizedDiskUsage: State<String>,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Start arrangement keeps the link, size and help icon packed together on the left,
        // vertically centred on one line.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Link(
                text = localizer.tr("Clean up leftover tool directories…"),
                onClick = LeftoverToolsLinkAction(statisticsManager, navigator),
            )
            // Narrower gap ties the size text to the link it describes; the wider gap after it
            // sets the help icon apart.
            Spacer(Modifier.width(0.75.unit))
            // Reading .value here subscribes this composable to updates of the humanized size.
            SecondaryText(humanizedDiskUsage.value, style = MaterialTheme.typography.body1)
            Spacer(Modifier.width(1.unit))
            // The title is passed as-is while the link text goes through the localizer.
            ContextHelp(
                title = "More on leftover tools directories",
                content = { ToolsSectionMoreHelp(localizer)() }
            )
        }
    }
}
