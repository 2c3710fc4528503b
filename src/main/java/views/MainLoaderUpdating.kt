/*
 * Draws a Loader labelled with the localized updating text, looked up through the Localizer on
 * each composition.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.Loader

internal class MainLoaderUpdating(
    private val i18n: Localizer,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Loader(i18n.tr("Updating…"))
    }
}
