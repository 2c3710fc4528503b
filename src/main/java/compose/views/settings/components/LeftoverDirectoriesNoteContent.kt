/*
 * Shows one localized note: leftover directories held settings and caches of older tool versions,
 * have not been touched for over a month, and can be deleted to free space.
 */
package compose.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.Localizer

internal class LeftoverDirectoriesNoteContent(private val i18n: Localizer) {
    @Composable
    fun Content() {
        Text(
            i18n.tr(
            "Leftover directories were used by older versions of tools previously installed on your computer " +
                    "to store version-specific settings and caches. They have not been modified for more than a month. " +
                    "Deleting them can free up some space."
        ))
    }
}
