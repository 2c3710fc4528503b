/*
 * Describes a graphics configuration by the string form of its bounds rectangle.
 */
package com.jetbrains.toolbox.demo

import java.awt.GraphicsConfiguration

object ToolboxWindowDisplaySize: (GraphicsConfiguration) -> CharSequence {
    override fun invoke(configuration: GraphicsConfiguration): CharSequence = configuration.bounds.toString()
}
