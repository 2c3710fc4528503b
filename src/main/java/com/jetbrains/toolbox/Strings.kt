package com.jetbrains.toolbox

/** Text parts, of which the blank ones are left out. */
class Strings(private vararg val values: String?) {
  /** The parts on separate lines, or null when every part is blank. */
  fun join(): String? = values.filterNot { it.isNullOrBlank() }.joinToString("\n").ifEmpty { null }
}
