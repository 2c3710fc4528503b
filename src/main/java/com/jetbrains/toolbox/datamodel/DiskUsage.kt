package com.jetbrains.toolbox.datamodel

/** Bytes taken by builds kept besides the active ones, and by leftover IDE directories. */
data class DiskUsage(val oldBuildsBytes: Long = 0, val leftoverBytes: Long = 0)
