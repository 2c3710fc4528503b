/*
 * Checks how CommandLine sorts raw arguments: options with a leading double dash set flags or the
 * graphics API, and the non-option URL is kept in arguments. Each test builds one CommandLine from
 * an array and reads its properties.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CommandLineTest {
  @Test
  fun `flags are told apart from the URLs to handle`() {
    val commandLine = CommandLine(
      arrayOf("--minimize", "jetbrains://idea/navigate?x=1", "--graphics-api=software", "--debug")
    )

    assertEquals(listOf("jetbrains://idea/navigate?x=1"), commandLine.arguments)
    assertEquals(GraphicsApi.SOFTWARE, commandLine.graphicsApi)
    assertTrue(commandLine.isMinimize())
    assertTrue(commandLine.isDebug())
    assertFalse(commandLine.isInstallMode() || commandLine.isIntegrateIntoSystem())
  }

  @Test
  fun `an unknown graphics API is ignored`() {
    // vulkan9 names no GraphicsApi value, so graphicsApi stays null while --install still takes
    // effect and no arguments remain.
    val commandLine = CommandLine(arrayOf("--install", "--graphics-api=vulkan9"))

    assertNull(commandLine.graphicsApi)
    assertTrue(commandLine.isInstallMode())
    assertTrue(commandLine.arguments.isEmpty())
  }
}
