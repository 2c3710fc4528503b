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
class ApplicationPendingActions(private val progressManager: ProgressManager) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  private val running = MutableStateFlow(mapOf<LocalChannel, ActionProgress>())
  val pendingProgress: StateFlow<Map<LocalChannel, ActionProgress>> = running

  /** A progress that frees the channel once closed, or null while another action runs on it. */
  fun subscribe(channel: LocalChannel, title: String, type: ActionProgress.ProgressType): ActionProgress? {
    val progress = progressManager.createProgress(title, type)
    if (channel in running.getAndUpdate { if (channel in it) it else it + (channel to progress) }) return progress.close().let { null }
    launch {
      progress.awaitFinish()
      running.update { it - channel }
    }
    return progress
  }

  fun subscribe(item: LocalFeedItem, title: String, type: ActionProgress.ProgressType) = subscribe(item.channel, title, type)

  fun isUnderProgress(item: LocalFeedItem): ActionProgress? = running.value[item.channel]?.takeUnless { it.state.value.finished }
}
