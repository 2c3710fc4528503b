/*
 * Immutable value holding a quality's description, name and numeric order, compared structurally.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelApplicationQuality(val description: String, val name: String, val order: Int) {
  companion object {
    private val Default = ApplicationManagerModelApplicationQuality("", "Release", 10000)
  }
}
