/*
 * One installed tool as the clone menu lists and launches it.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

internal data class ToolEntryForCloning(
    val applicationIdAndChannel: ApplicationIdAndChannel,
    val name: String,
    val iconUrl: String,
)
