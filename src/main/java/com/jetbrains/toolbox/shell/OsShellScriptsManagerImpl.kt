/*
 * Manages one shell launch script per tool. It picks the scripts directory from the settings or a
 * default under local app data and checks a chosen directory. It derives each script's name,
 * writes a /bin/sh script that execs the tool's command, and removes that script. The path written
 * is stored in the channel's helperPaths under one key; writeScript compares against it and
 * removeScript clears it.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.getPathUnderRootDirectory
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Writes one launch script per tool into the scripts location. The path written is kept in the channel
 * settings, so a script left at an old location or under an old name is removed when it is written anew.
 */
class OsShellScriptsManagerImpl(
  private val shellEnvironment: ShellEnvironment,
  @Suppress("UNUSED_PARAMETER") osIntegrationManager: OSIntegrationManager,
  private val channelSettingsManager: ChannelSettingsManagerBase,
) : OsShellScriptsManager {
  /**
   * Computed on every access, not cached.
   */
  override val defaultPath: File get() = StandardPaths.getAppLocalDataLocationFile() / "scripts"

  /**
   * A null or empty location falls back to the default directory's absolute path.
   */
  override fun shellScriptsLocation(settings: SelfSettings): String =
    settings.shellScripts.location?.takeIf { it.isNotEmpty() } ?: defaultPath.absolutePath

  /**
   * Checks run in this order and the first one that fails is returned. The PATH check compares
   * canonical files, so a relative or symlinked spelling of the same directory still matches.
   */
  override fun validateShellPath(path: String): ShellScriptsPathValidationResults {
    val directory = File(path).absoluteFile
    return when {
      !directory.exists() -> ShellScriptsPathValidationResults.NotExists
      !directory.isDirectory -> ShellScriptsPathValidationResults.NotDirectory
      !directory.canWrite() -> ShellScriptsPathValidationResults.NotWritable
      // Empty PATH entries are skipped. For example, with PATH "/usr/bin::/home/u/bin" the
      // directory /home/u/bin passes this check.
      shellEnvironment.path.split(File.pathSeparator).none {
        it.isNotEmpty() && File(it).canonicalFile == directory.canonicalFile
      } ->
        ShellScriptsPathValidationResults.NotInPath
      else -> ShellScriptsPathValidationResults.Valid
    }
  }

  /** The name the user chose, else the command's name, with the channel number outside the first channel ("idea-3"). */
  fun scriptName(item: LocalFeedItem): String =
    channelSettingsManager.loadChannelSettings(item)?.shellScriptName?.takeIf { it.isNotEmpty() }
      ?: (File(item.feedItem.`package`.command).nameWithoutExtension +
        if (item.channelId == "ch-0") "" else "-" + item.channelId.removePrefix("ch-"))

  /**
   * Changes only the channel settings; rewriting the script file is left to the caller.
   */
  suspend fun setScriptName(item: LocalFeedItem, name: String) =
    channelSettingsManager.updateSettings(item.channel) { it.shellScriptName = name }

  suspend fun writeScript(item: LocalFeedItem, settings: SelfSettings) {
    // A tool whose command is empty gets no script.
    val command = item.feedItem.`package`.command.takeUnless(String::isEmpty) ?: return
    val script = File(shellScriptsLocation(settings), scriptName(item)).absoluteFile
    val stored = storedScript(item)
    // A script stored at another path, from an old location or an old name, is deleted before the
    // new one is written.
    if (stored != null && stored != script) stored.delete()
    // If the directory cannot be created, nothing is written and the stored path stays as it was.
    if (!script.parentFile.isDirectory && !script.parentFile.mkdirs()) {
      Logger.warn("Cannot create the shell scripts location ${script.parentFile}")
      return
    }
    // "$@" forwards every argument to the command. The command's path comes from
    // getPathUnderRootDirectory with the install directory and the command.
    script.writeText("#!/bin/sh\nexec \"${getPathUnderRootDirectory(File(item.installDir), command)}\" \"\$@\"\n")
    // ownerOnly false makes the script executable for all users, not only the owner.
    script.setExecutable(true, false)
    // The settings are written only when the path changed, as on the first write or after a
    // rename.
    if (stored != script) channelSettingsManager.updateSettings(item.channel) { it.helperPaths += KEY to script.path }
  }

  /**
   * With no stored path there is nothing to remove. A missing file still has its entry cleared,
   * and a failed delete is logged while the entry is cleared anyway.
   */
  suspend fun removeScript(item: LocalFeedItem) {
    val stored = storedScript(item) ?: return
    if (stored.exists() && !stored.delete()) Logger.warn("Failed to remove the shell script $stored")
    channelSettingsManager.updateSettings(item.channel) { it.helperPaths -= KEY }
  }

  /**
   * Null when the channel has no settings or no stored path.
   */
  private fun storedScript(item: LocalFeedItem) =
    channelSettingsManager.loadChannelSettings(item)?.helperPaths?.get(KEY)?.let(::File)

  private companion object {
    // The helperPaths key; it is the same string as the name of OSShellLaunchers.
    const val KEY = "OSShellLaunchers"
  }
}
