package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

/**
 * Receives the tray icon location and shows the window there, restoring the current screen when
 * one exists.
 */
class WindowLocationCallback(private val window: ToolboxWindow) : (Point) -> Unit {
    override fun invoke(location: Point) {
        try {
            // Reading the navigator can throw before it is initialised; the catch below then shows
            // the window with no screen.
            val currentScreen = window.navigator.current.value
            window.show(location, currentScreen)
        } catch (ex: kotlin.UninitializedPropertyAccessException) {
            // The navigator is not set yet, so show the window without a screen
            window.show(location)
        }
    }

}
