package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Lets paths read as `dir / "logs" / "x.log"`.
 */
operator fun File.div(child: String): File = File(this, child)

val logsDirectory: File get() = StandardPaths.getAppLocalDataLocationFile() / "logs"

private val LOG_RETENTION: Duration = Duration.ofDays(14)

/** Deletes log files (rotated ones included) not written for two weeks. */
suspend fun cleanupLogsFolder(folder: File) = withContext(Dispatchers.IO) {
  // The cutoff is in epoch milliseconds, the unit lastModified uses.
  val oldest = Instant.now().minus(LOG_RETENTION).toEpochMilli()
  // listFiles is null for a missing or unreadable folder, and then nothing is deleted. Subfolders
  // are never touched.
  folder.listFiles()?.filter { it.isFile && it.lastModified() < oldest }?.forEach {
    if (!it.delete()) Logger.warn("Failed to delete old log file $it")
  }
}

class ErrorResultException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun errorResult(message: String, cause: Throwable? = null): Nothing = throw ErrorResultException(message, cause)

fun errorResult(causes: List<Throwable>): Nothing =
  throw ErrorResultException(causes.joinToString("; ") { it.message ?: it.toString() }, causes.first()).apply {
    causes.drop(1).forEach(::addSuppressed)
  }

/**
 * [relativePath] resolved under [root]; a path that leaves [root] (through `..` or as an absolute path) is an error.
 */
fun getPathUnderRootDirectory(root: File, relativePath: String): File {
  val canonicalRoot = root.canonicalFile
  // Both sides are canonical, so `a/../..` is resolved before the check.
  val file = File(canonicalRoot, relativePath).canonicalFile
  // Path.startsWith compares whole name elements, so /data2 is not under /data.
  if (!file.toPath().startsWith(canonicalRoot.toPath())) errorResult("$relativePath is outside of $root")
  return file
}

/** 1536 bytes with 1 decimal give "1.5 KB". */
fun humanFileSize(bytes: Long, decimals: Int): String {
  val units = listOf("B", "KB", "MB", "GB", "TB")
  var value = bytes.toDouble()
  var unit = 0
  // Scaling stops at TB, so larger sizes read as thousands of TB.
  while (value >= 1024 && unit < units.lastIndex) {
    value /= 1024
    unit++
  }
  // Plain bytes print with no decimals, so 512 gives "512 B". 3145728 with 2 decimals gives "3.00
  // MB", with the default locale's decimal separator.
  return if (unit == 0) "$bytes B" else "%.${decimals}f %s".format(value, units[unit])
}

/** The `[Desktop Entry]` group of a desktop entry file, key to value. */
fun parseDesktopFile(file: File): Map<String, String?> {
  val result = linkedMapOf<String, String?>()
  var inMainGroup = false
  file.forEachLine { raw ->
    val line = raw.trim()
    when {
      // Any group header switches the state, so only keys under [Desktop Entry] are kept and later
      // groups are skipped.
      line.startsWith("[") -> inMainGroup = line == "[Desktop Entry]"
      !inMainGroup || line.isEmpty() || line.startsWith("#") -> {}
      '=' in line -> result[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
      else -> result[line] = null
    }
  }
  return result
}

/** The app's node in the user's Java preferences. */
internal const val APP_PREFERENCES_PATH = "toolbox"

/**
 * The value is made and stored on the first call, so later runs read the same id.
 */
private fun persistentId(key: String): String = JavaPreferences.read(APP_PREFERENCES_PATH, key)
  ?: UUID.randomUUID().toString().also { JavaPreferences.write(APP_PREFERENCES_PATH, key, it) }

/** A random id for this machine, made once and kept. */
fun deviceId(): String = persistentId("device_id")

/** A random id for this user on this machine, made once and kept. */
fun userIdOnMachine(): String = persistentId(JavaPreferences.userIdKeyName)

fun File.isEmptyDirectory(): Boolean = isDirectory && list().isNullOrEmpty()
