/*
 * Adapts a window's onPreviewKeyEvent into a (KeyEvent) -> Boolean function, returning its result
 * unchanged.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.input.key.KeyEvent

class ToolboxWindowPreviewKeyHandler(
    private val window: ToolboxWindow.ComposeApplicationWindow
): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = window.onPreviewKeyEvent(event)
}
