package com.jetbrains.toolbox.demo

import java.awt.GraphicsConfiguration

/**
 * Renders the screen bounds as text, for example for logging.
 */
object ToolboxWindowDisplaySize: (GraphicsConfiguration) -> kotlin.CharSequence {
    override fun invoke(it: GraphicsConfiguration): kotlin.CharSequence = it.`getBounds`().toString()
}
