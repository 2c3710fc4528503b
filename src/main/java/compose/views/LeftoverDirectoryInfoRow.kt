/*
 * Composable row of secondary text, aligned to the top, showing one directory's size formatted by
 * humanFileSize and, when the time is known, a localized relative last-modified time.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.decorations.SecondaryText
import java.time.Instant
import jewel.unit
import unnamed.humanizedRelativeTime

class LeftoverDirectoryInfoRow(private val info: DirectoryInfo,private val localizer: Localizer) {
    @Composable
    fun Content() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            SecondaryText(humanFileSize(info.size, 1))
            // Instant.EPOCH counts as an unknown modification time, so both the spacer and the
            // date label are skipped and only the size is shown.
            if (info.lastModified != Instant.EPOCH) {
                Spacer(modifier = Modifier.width(1.unit))
                SecondaryText(localizer.tra("Last modified: {{date}}", "date" to humanizedRelativeTime(info.lastModified.toEpochMilli())))
            }
        }
    }
}
