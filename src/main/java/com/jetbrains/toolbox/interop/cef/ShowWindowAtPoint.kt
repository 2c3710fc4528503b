/*
 * Adapts the window into a Point-taking function that shows the window at that location.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.demo.ToolboxWindow

class ShowWindowAtPoint(private val window: ToolboxWindow) : (Point) -> Unit {
    override fun invoke(location: Point) {
        window.show(location)
    }
}
