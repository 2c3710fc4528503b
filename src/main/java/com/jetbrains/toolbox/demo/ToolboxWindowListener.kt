/*
 * Turns AWT window events into optional callbacks that receive the event's window as a
 * ComposeWindow. Each WindowListener method forwards to its matching constructor callback, or does
 * nothing if that callback is null. The listener keeps no state of its own, so one instance can be
 * registered on several windows.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowListener

/**
 * Every callback defaults to null, so callers pass only the events they care about.
 */
class ToolboxWindowListener(
    private val onWindowOpened: ((ComposeWindow) -> Unit)? = null,
    private val onWindowClosing: ((ComposeWindow) -> Unit)? = null,
    private val onWindowClosed: ((ComposeWindow) -> Unit)? = null,
    private val onWindowIconified: ((ComposeWindow) -> Unit)? = null,
    private val onWindowDeiconified: ((ComposeWindow) -> Unit)? = null,
    private val onWindowActivated: ((ComposeWindow) -> Unit)? = null,
    private val onWindowDeactivated: ((ComposeWindow) -> Unit)? = null
) : WindowListener {

    override fun windowOpened(e: WindowEvent) {
        onWindowOpened?.invoke(e.windowFromEvent())
    }

    override fun windowClosing(e: WindowEvent) {
        onWindowClosing?.invoke(e.windowFromEvent())
    }

    override fun windowClosed(e: WindowEvent) {
        onWindowClosed?.invoke(e.windowFromEvent())
    }

    override fun windowIconified(e: WindowEvent) {
        onWindowIconified?.invoke(e.windowFromEvent())
    }

    override fun windowDeiconified(e: WindowEvent) {
        onWindowDeiconified?.invoke(e.windowFromEvent())
    }

    override fun windowActivated(e: WindowEvent) {
        onWindowActivated?.invoke(e.windowFromEvent())
    }

    override fun windowDeactivated(e: WindowEvent) {
        onWindowDeactivated?.invoke(e.windowFromEvent())
    }

    /**
     * Requires the event's window to be a ComposeWindow; any other window type makes this cast
     * throw ClassCastException.
     */
    private fun WindowEvent.windowFromEvent() = window as ComposeWindow
}
