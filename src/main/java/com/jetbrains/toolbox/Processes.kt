/*
 * Starts external programs without waiting for them and returns only their pid. Each program's
 * stdout and stderr are merged into one timestamped log under the logs folder, and its stdin reads
 * from the null device. waitForPid later uses that pid to wait for the process or end it.
 * cleanupOldStdOutputFiles deletes logs older than seven days.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

@JvmInline
value class Pid(val value: Long)

/** Starts programs without waiting for them; their output goes to files in the logs folder. */
object Processes {
  private val stdOutputDirectory: File get() = logsDirectory / "processes"
  private val STD_OUTPUT_RETENTION: Duration = Duration.ofDays(7)

  fun forkProcessNoWait(executable: File, arguments: List<String>, environment: Map<String, String> = emptyMap()): Pid {
    // mkdirs runs before every start so the log folder exists; the millisecond suffix keeps logs
    // of one executable apart, except for two starts in the same millisecond.
    val output = stdOutputDirectory.apply { mkdirs() } / "${executable.name}-${System.currentTimeMillis()}.log"
    val process = ProcessBuilder(listOf(executable.absolutePath) + arguments)
      .apply { environment().putAll(environment) }
      .redirectErrorStream(true)
      .redirectOutput(output)
      .redirectInput(ProcessBuilder.Redirect.from(File(if (OS.isWindows) "NUL" else "/dev/null")))
      .start()
    Logger.info("Started $executable $arguments as ${process.pid()}, output in $output")
    return Pid(process.pid())
  }

  fun cleanupOldStdOutputFiles() {
    val oldest = Instant.now().minus(STD_OUTPUT_RETENTION).toEpochMilli()
    // listFiles returns null when the folder does not exist, so nothing is deleted then.
    stdOutputDirectory.listFiles()?.filter { it.lastModified() < oldest }?.forEach { it.delete() }
  }

  /** Waits until the process ends or [timeoutMillis] pass; then ends it when [destroyOnTimeout]. True when it ended. */
  suspend fun waitForPid(
    pid: Pid,
    timeoutMillis: Long,
    destroyOnTimeout: Boolean
  ): Boolean = withContext(Dispatchers.IO) {
    // A pid with no live process counts as already ended, so this returns true without waiting.
    val handle = ProcessHandle.of(pid.value).orElse(null) ?: return@withContext true
    try {
      handle.onExit().get(timeoutMillis, TimeUnit.MILLISECONDS)
      true
    } catch (_: TimeoutException) {
      // destroy only asks the process to end and does not wait for it; the result is false either
      // way.
      if (destroyOnTimeout) handle.destroy()
      false
    }
  }
}
