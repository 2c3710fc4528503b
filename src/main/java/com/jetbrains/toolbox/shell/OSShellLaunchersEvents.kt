/*
 * After the first value, each change to the shell-script settings makes this refresh the script of
 * every installed channel. In the settings manager's scope it picks the active item from each
 * channel's history and lets OSShellLaunchers write or remove that item's script according to the
 * new settings.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.SettingsManagerImpl
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Writes the scripts of the active builds again, or removes them, when shell scripts are turned on or off or moved. */
class OSShellLaunchersEvents(
  shellLinks: OSShellLaunchers,
  @Suppress("UNUSED_PARAMETER") channelSettingsManager: ChannelSettingsManager,
  settingsManager: SettingsManagerImpl,
  localApplications: LocalApplications,
  localApplicationsHistoryHolder: LocalApplicationsHistoryHolder,
) {
  init {
    settingsManager.launch {
      // drop(1) skips the value that is current at subscription, so startup does not rewrite every
      // script. distinctUntilChanged ignores setting changes outside shellScripts.
      settingsManager.settings.map { it.shellScripts }.distinctUntilChanged().drop(1).collect {
        val items = localApplications.localItems.value
        for (channel in items.map { it.channel }.distinct()) {
          val active = localApplicationsHistoryHolder.getHistory(channel)
            .getActiveItem(items.filter { it.channel == channel })
          // A failure in one channel is logged, and the loop goes on with the next channel.
          runCatching { shellLinks.update(active) }
            .onFailure { e -> Logger.warn(e, "Failed to update the shell script of ${active.applicationType}") }
        }
      }
    }
  }
}
