package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.Loader
import compose.components.decorations.SecondaryText

internal class RemovingBuildsContent(private val i18n: Localizer) {

    /**
     * The visibility scope is accepted but unused, so this content matches the signature of the
     * other animated settings rows.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) = Loader {
        SecondaryText(i18n.tr("Removing…"))
    }
}
