package com.jetbrains.toolbox

/** A point on the screen, in pixels. */
data class Point(val x: Int, val y: Int) {
  companion object {
    /**
     * Point is immutable, so one shared origin serves every caller.
     */
    val zero = Point(0, 0)
  }
}
