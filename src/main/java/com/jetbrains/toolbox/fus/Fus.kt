package com.jetbrains.toolbox.fus

/** "TOOL_TAB" and "LibSecret" become "tool tab" and "lib secret". */
fun Enum<*>.toSpaceCase(): String =
  name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").split('_').filter { it.isNotEmpty() }.joinToString(" ").lowercase()
