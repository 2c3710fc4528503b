/*
 * Forwards window focus changes to callbacks, with windowMode deciding which callback can fire.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class ToolboxWindowFocusListener(
    private val windowMode: Boolean,
    private val onWindowShown: (ComposeWindow) -> Unit,
    private val onWindowHidden: (ComposeWindow) -> Unit
) : WindowFocusListener {

    /**
     * Gates only the hide callback; focus-gain handling ignores it.
     */
    var enabled = true

    override fun windowGainedFocus(e: WindowEvent) {
        if (windowMode) onWindowShown(e.window as ComposeWindow)
    }

    override fun windowLostFocus(e: WindowEvent) {
        // Fires only when windowMode is false.
        if (!windowMode && enabled) onWindowHidden(e.window as ComposeWindow)
    }
}
