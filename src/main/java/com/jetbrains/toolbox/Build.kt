package com.jetbrains.toolbox

import java.util.Properties

/** Facts about this build, from `build.properties` that the build fills in. */
object Build {
  /**
   * Without the resource the properties are empty. The version is then "0.0.0" and the year is
   * empty.
   */
  private val properties = Properties().apply {
    Build::class.java.getResourceAsStream("/build.properties")?.use { load(it) }
  }

  val version: String = properties.getProperty("version", "0.0.0")
  val isSNAPSHOT: Boolean = version.endsWith("-SNAPSHOT")
  val buildYear: String = properties.getProperty("year", "")
  val userAgent: String = "toolbox/$version (${System.getProperty("os.name")}; ${System.getProperty("os.arch")})"
}
