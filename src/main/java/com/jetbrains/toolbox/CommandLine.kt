/*
 * Splits the arguments into a set of `--` flags and the other arguments, kept in order; the
 * queries are lookups in that set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi

/** The program's arguments: the flags below, and the rest (URLs to handle) in [arguments]. */
class CommandLine(args: Array<String>) {
  private val flags = args.filter { it.startsWith("--") }.toSet()

  val arguments: List<String> = args.filterNot { it.startsWith("--") }

  /**
   * Only `--graphics-api=NAME` passes the prefix check; NAME matches an entry in any case, and an
   * unknown NAME gives null.
   */
  val graphicsApi: GraphicsApi? = flags.firstNotNullOfOrNull { flag ->
    flag.removePrefix("$GRAPHICS_API_FLAG=").takeIf { it != flag }?.let { name ->
      GraphicsApi.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
  }

  fun isInstallMode() = "--install" in flags
  fun isIntegrateIntoSystem() = "--integrate" in flags
  fun isDebug() = "--debug" in flags
  fun isMinimize() = "--minimize" in flags

  private companion object {
    const val GRAPHICS_API_FLAG = "--graphics-api"
  }
}
