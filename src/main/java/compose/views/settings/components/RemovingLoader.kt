/*
 * Wraps a Loader around a RemovingLabel that uses the same localizer, so the loader shows
 * "Removing…" as its content.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.Localizer

import compose.components.Loader

internal class RemovingLoader(private val localizer: Localizer) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Loader(
            content = { RemovingLabel(localizer)() }
        )
    }
}
