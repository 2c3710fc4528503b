/*
 * Thin wrappers over File's recursive delete, directory creation and recursive copy. The first two
 * turn a false result into an IOException.
 */
package com.jetbrains.toolbox.util

import java.io.File
import java.io.IOException

object FileUtil {
  fun delete(file: File) {
    if (!file.deleteRecursively()) throw IOException("Failed to delete $file")
  }

  fun mkdirs(directory: File) {
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Failed to create $directory")
  }

  fun copy(from: File, to: File) {
    from.copyRecursively(to, overwrite = true)
  }
}
