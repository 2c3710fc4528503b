package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** At most one action at a time per channel; [pendingProgress] holds the running ones. */
class ApplicationPendingActions(
  private val progressManager: ProgressManager
) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  private val running = MutableStateFlow(mapOf<LocalChannel, ActionProgress>())
  val pendingProgress: StateFlow<Map<LocalChannel, ActionProgress>> = running

  /** A progress that frees the channel once closed, or null while another action runs on it. */
  fun subscribe(channel: LocalChannel, title: String, type: ActionProgress.ProgressType): ActionProgress? {
    // The progress is made before the check and is closed again when the channel is busy.
    val progress = progressManager.createProgress(title, type)
    // getAndUpdate checks and inserts in one atomic step; busy in the old map means nothing was
    // added.
    if (running.getAndUpdate { if (it.busy(channel)) it else it + (channel to progress) }.busy(channel))
      return progress.close().let { null }
    launch {
      progress.awaitFinish()
      // The channel is removed only if it still maps to this progress, so a newer action is not
      // freed.
      running.update { if (it[channel] == progress) it - channel else it }
    }
    return progress
  }

  fun subscribe(item: LocalFeedItem, title: String, type: ActionProgress.ProgressType) =
    subscribe(item.channel, title, type)

  fun isUnderProgress(item: LocalFeedItem): ActionProgress? =
    running.value[item.channel]?.takeUnless { it.state.value.finished }

  // A finished progress may linger until its clean-up runs; it no longer holds the channel.
  private fun Map<LocalChannel, ActionProgress>.busy(channel: LocalChannel) =
    this[channel]?.state?.value?.finished == false
}
