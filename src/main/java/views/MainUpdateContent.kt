/*
 * Renders a dark-themed, hotkey-bound control that offers to update the app to the version in the
 * supplied UpdateInfo. A single click handler serves both the hotkey box and the nested link
 * button. It is launched on the update manager's coroutine scope, so either path starts the same
 * update.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.LinkButton
import compose.jewel.BoxWithHotkey
import compose.navigation.updateToolbox
import jewel.JewelTheme
import kotlinx.coroutines.launch

internal class MainUpdateContent(
    private val updateManager: UpdateManager,
    private val topAppBarTextStyle: TextStyle,
    private val i18n: Localizer,
    private val selfUpdates: UpdateInfo,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Wrapping update in launch lets the click callback return at once, while the work runs on
        // the update manager's own scope.
        val onClick: () -> Unit = {
            updateManager.launch {
                updateManager.update(false)
            }
        }
        JewelTheme(isDark = true) {
            // Text in the box and link button falls back to the top app bar style unless it is
            // given its own.
            CompositionLocalProvider(
                LocalTextStyle provides topAppBarTextStyle,
            ) {
                BoxWithHotkey(
                    hotkey = updateToolbox,
                    title = i18n.tra("Update {{appName}}", "appName" to "Toolbox App"),
                    onClick = onClick,
                    content = {
                        LinkButton(
                            text = i18n.tra("Update {{appName}} to {{version}}", "appName" to "Toolbox App", "version" to selfUpdates.version),
                            onClick = onClick,
                        )
                    },
                )
            }
        }
    }
}
