package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManager

/** Keeps a launch script for each installed tool while shell scripts are on in the settings. */
class OSShellLaunchers(
  private val settingsManager: SettingsManager,
  private val osShellScriptsManager: OsShellScriptsManagerImpl,
) : ApplicationHandler() {
  override val name = "OSShellLaunchers"

  /**
   * Install, change and refresh all go through update, so the script follows the current setting.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) = update(item)

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) =
    update(item)

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) = update(item)

  // The channel settings that hold the script's path go with the channel directory on uninstall.
  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) = osShellScriptsManager.removeScript(item)

  /**
   * Settings are reread on every call, so a tool event after scripts are turned off removes its
   * script.
   */
  suspend fun update(item: LocalFeedItem) {
    val settings = settingsManager.settings.value
    if (settings.shellScripts.enabled) osShellScriptsManager.writeScript(item, settings)
    else osShellScriptsManager.removeScript(item)
  }
}
