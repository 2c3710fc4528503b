/*
 * Lists the `applications` directories of the XDG data home and dirs, defaulting when unset or
 * empty, and hands each parsed `.desktop` file under them to a callback.
 */
package com.jetbrains.toolbox

import java.io.File

/** Reads the desktop entries of the XDG data directories. */
object DetectedApplicationsScannerLinux {
  fun getAllDesktopEntriesLocations(): List<File> {
    val home = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() }
      ?: "${System.getProperty("user.home")}/.local/share"
    val dirs = System.getenv("XDG_DATA_DIRS")?.takeIf { it.isNotEmpty() } ?: "/usr/local/share:/usr/share"
    // Home comes first; empty parts, as in `a::b`, are dropped.
    return (listOf(home) + dirs.split(':')).filter { it.isNotEmpty() }.map { File(it, "applications") }
  }

  fun walkDesktopEntriesLocations(locations: List<File>, action: (File, Map<String, String>) -> Unit) {
    for (file in locations.flatMap { it.walk().filter { f -> f.isFile && f.extension == "desktop" } }) {
      // An unparsable file is skipped; null values are left out of the map.
      val entry = try { parseDesktopFile(file) } catch (_: Exception) { continue }
      action(file, buildMap { entry.forEach { (key, value) -> if (value != null) put(key, value) } })
    }
  }
}
