/*
 * Works out the PATH the application should use. On a Mac it runs a bundled printenv helper
 * through the user's login, interactive shell and takes PATH from its output. Otherwise, or on any
 * failure, it falls back to the given system PATH. The lookup runs during construction, using the
 * shared ProcessBuilder.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

class ShellEnvironment(systemPath: String = System.getenv("PATH") ?: "",
                       private val applicationDir: File = StandardPaths.applicationDir,
                       private val processBuilder: ProcessBuilder = ProcessBuilder()) {

  /**
   * Set during construction, so creating an instance can block while the shell runs; a null
   * result, including a missing PATH entry, selects systemPath.
   */
  val path: String = this.getPathVarViaShell() ?: systemPath

  /**
   * Executes printenv script through the user's shell and returns the PATH it reports.
   */
  private fun getPathVarViaShell(): String? {
    if (!OS.isMac) {
      return null
    }

    val printEnvFile = applicationDir / "Contents" / "MacOS" / "printenv"
    if (!printEnvFile.exists()) {
      return null
    }

    val shellType = System.getenv("SHELL") ?: return null
    // The login and interactive flags make the shell load the user's startup files before running
    // the helper; the quotes keep spaces in the path intact.
    processBuilder.command(shellType, "-l", "-i", "-c", "\"${printEnvFile.absolutePath}\"")
    processBuilder.environment().apply {
      put("DISABLE_AUTO_UPDATE", "true")
      put("INTELLIJ_ENVIRONMENT_READER", "true")
    }

    var process: Process? = null
    val allEnvVars = try {
      process = processBuilder.start()
      // An exception here, including the one-second timeout, is logged and treated as no PATH;
      // the shell is then stopped.
      getEnvVars(process.inputStream)
    }
    catch (e: Exception) {
      process?.destroy()
      Logger.warn(e, "Could not receive env variables")
      return null
    }

    val env = parseEnv(allEnvVars)
    val path = env["PATH"]
    Logger.info("PATH used by $shellType: $path")

    return path
  }

  // Reads the printed environment, giving up after one second
  private fun getEnvVars(inputStream: InputStream): String = runBlocking(Dispatchers.IO) {
    inputStream.use { stream ->
      val output = async { stream.bufferedReader().readText() }
      try {
        // A timeout throws out of here to the caller's catch; the finally cancels the pending read
        // either way.
        withTimeout(1000L) { output.await() }
      }
      finally {
        output.cancel()
      }
    }
  }

  private fun parseEnv(env: String): Map<String, String> {
    // Entries are split on NUL and each at its first '=', so "A=b=c" gives A to "b=c"; an entry
    // without '=' maps to itself, and duplicate keys keep the last.
    return env.split("\u0000")
      .associate { it.substringBefore("=") to it.substringAfter("=") }
  }

  companion object
}
