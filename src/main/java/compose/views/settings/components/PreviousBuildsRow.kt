/*
 * Draws the settings row for older builds: a link whose click action is built from the shared
 * dialog state, followed by the disk space those builds occupy.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import jewel.unit

internal class PreviousBuildsRow(
    private val i18n: Localizer,
    private val dialogState: MutableState<Boolean>,
    private val diskUsage: State<DiskUsage>
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) = Row(Modifier) {

        // remember keyed on dialogState reuses one action across recompositions and builds a new
        // one only when a different state object is passed.
        LinkButton(
            text = i18n.tr("Remove the previous versions…"),
            onClick = remember(dialogState) { RemovePreviousVersionsAction(dialogState) }
        )

        Spacer(Modifier.width(0.75.unit))

        // Reading diskUsage.value during composition makes this row recompose whenever the
        // old-builds byte count changes.
        SecondaryText(humanFileSize(diskUsage.value.oldBuildsBytes, 1))
    }
}
