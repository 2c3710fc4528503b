package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/** Runs background work again and again; a failed run is logged and the next one comes. */
class BackgroundTaskScheduler(downloadManager: DownloadManager) {
  suspend fun repeat(period: Duration, task: suspend () -> Unit): Nothing {
    while (true) {
      delay(period)
      try {
        task()
      } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Logger.error(e, "Background task failed")
      }
    }
  }
}
