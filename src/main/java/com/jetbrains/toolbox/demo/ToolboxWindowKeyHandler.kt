/*
 * Adapts a window's onKeyEvent into a (KeyEvent) -> Boolean function, returning its result
 * unchanged.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.input.key.KeyEvent

class ToolboxWindowKeyHandler(
    private val window: ToolboxWindow.ComposeApplicationWindow
): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = window.onKeyEvent(event)
}
