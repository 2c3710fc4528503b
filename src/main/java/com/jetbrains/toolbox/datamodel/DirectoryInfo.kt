package com.jetbrains.toolbox.datamodel

import java.time.Instant

/**
 * Size in bytes of a directory's contents; lastModified is Instant.EPOCH when unknown.
 */
data class DirectoryInfo(val size: Long, val lastModified: Instant)
