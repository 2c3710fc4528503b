package com.jetbrains.toolbox.datamodel

/** Bytes held by builds kept for rollback, and the IDE directories no installed tool uses. */
data class DiskUsage(
    val oldBuildsBytes: Long = 0,
    val leftoverDirectories: List<LeftoverIDEDirectoryInfo> = emptyList()
)
