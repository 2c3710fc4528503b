/*
 * Shows the localized "Removing…" text in the secondary text style, as a callable composable.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.Localizer

import compose.components.decorations.SecondaryText

internal class RemovingLabel(private val localizer: Localizer) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SecondaryText(localizer.tr("Removing…"))
    }
}
