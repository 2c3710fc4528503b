/*
 * Places the leftover-tools row inside a form Field. The Field keeps the default horizontal insets
 * but sets its own top and bottom gaps. The constructor holds the dependencies, and each invoke
 * builds a new LeftoverToolsRowContent and runs it with the Field's row scope.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.form.Field
import compose.components.form.defaultFieldPaddings
import compose.navigation.Navigator

import jewel.unit

internal class LeftoverToolsField(
    private val layoutDirection: LayoutDirection,
    private val localizer: Localizer,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val humanizedDiskUsage: State<String>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // Start and end come from defaultFieldPaddings resolved for layoutDirection, so
        // right-to-left layouts keep mirrored insets. Only top (1 unit) and bottom (0.5 unit) are
        // set here.
        Field(
            paddingValues = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 1.unit,
                end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = 0.5.unit
            ),
        ) { LeftoverToolsRowContent(localizer, statisticsManager, navigator, humanizedDiskUsage)(this) }
    }
}
