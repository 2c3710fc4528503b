package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Applies updates without being asked: the app's own while `update.installAutomatically` is on, and a tool's while its
 * channel installs automatically (`tools.updateAllAutomatically` sets that for all), looked for whenever the model
 * changes or that setting is switched. Each build is tried once a start.
 * [onUpdated] runs after each tool update.
 */
class AutoUpdateManager(
  updateManager: UpdateManager,
  settingsManager: SettingsManager,
  applicationManager: ApplicationManagerImpl,
  progressManager: ProgressManager,
  pendingActions: ApplicationPendingActions,
  applicationDataHolder: ApplicationManagerModelHolderImpl,
  onUpdated: () -> Unit,
) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  /**
   * Holds app versions and tool channel/build keys already tried this start. A failed attempt
   * stays in the set, so it is not retried until the next start.
   */
  private val tried = mutableSetOf<String>()

  init {
    launch {
      // Runs again on every status or settings change. `tried.add` comes last in the `&&` chain,
      // so a version is marked tried only when every other condition holds.
      combine(updateManager.status, settingsManager.settings) { info, settings ->
        info.updateAvailable && !info.updateRunning && settings.update.installAutomatically && tried.add(info.version)
      }
        .collect { if (it) updateManager.update(false) }
    }
    launch {
      // The combined values are ignored: any model change or switch toggle starts a full pass over
      // the entries.
      combine(applicationDataHolder.model, applicationManager.autoUpdateSwitches) { _, _ -> }.collect {
        for (entry in applicationManager.getAutoUpdateEntries()) {
          // There is one key per channel directory and target build, so a newer build on the same
          // channel is tried again. With no default update item, the build part reads "null".
          val key = "${entry.localItem.channel.channelDirectory}/${entry.getDefaultUpdateItem()?.remoteItem?.build}"
          // An action already running on the channel (say a configuration refresh) is waited for, not a reason to skip.
          pendingActions.isUnderProgress(entry.localItem)?.awaitFinish()
          // The key is marked before the attempt, so a failing update is not repeated on each
          // model change.
          if (!tried.add(key)) continue
          try {
            applicationManager.updateApplication(entry.applicationType, entry.localItem.channelId)
            onUpdated()
          } catch (e: Exception) {
            Logger.warn(e, "Automatic update of ${entry.applicationType} failed")
          }
        }
      }
    }
  }
}
