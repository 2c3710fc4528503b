/*
 * Shows a localized paragraph about the download cache, translated through the localizer each time
 * it composes.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.Localizer

/**
 * Implementing the composable function type lets an instance be called directly or passed as
 * content.
 */
internal class DownloadCacheHint(private val localizer: Localizer) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(localizer.tr("Download cache is used to store installation files to reduce the time needed to install, roll back, or downgrade tools. Deleting them can free up some space."))
    }
}
