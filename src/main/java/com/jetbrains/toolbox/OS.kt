/*
 * Tells the platform from the lowercased os.name property, and Wayland from a non-empty
 * WAYLAND_DISPLAY.
 */
package com.jetbrains.toolbox

object OS {
  private val name = System.getProperty("os.name").lowercase()

  val isLinux: Boolean = name.startsWith("linux")
  val isWindows: Boolean = name.startsWith("windows")
  val isMac: Boolean = name.startsWith("mac")

  fun isLinuxWayland(): Boolean = isLinux && !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()
}
