package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Unknown keys are skipped, and a null or unknown enum value in a non-null field takes its
 * default, so files written by other builds still read.
 */
internal val settingsJson = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  coerceInputValues = true
  prettyPrint = true
}

/** The file's value, or [default] when it is missing; a file that does not parse is kept aside as `.bak`. */
internal fun <T> readJsonFile(file: File, serializer: KSerializer<T>, default: T): T {
  if (!file.exists()) return default
  return try {
    settingsJson.decodeFromString(serializer, file.readText())
  } catch (t: Exception) {
    Logger.error(t, "Failed to read $file, starting from defaults")
    // Keeps the unreadable content aside so it outlives the defaults later written over the file.
    file.copyTo(File(file.path + ".bak"), overwrite = true)
    default
  }
}

/** Writes through a temporary file, so a crash never leaves half a file. */
internal fun <T> writeJsonFile(file: File, serializer: KSerializer<T>, value: T) {
  file.parentFile?.mkdirs()
  val temporary = File(file.path + ".tmp")
  temporary.writeText(settingsJson.encodeToString(serializer, value))
  // Readers see the old content or the new, never a partial file. The temporary file sits beside
  // the target, on the same file system.
  Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
