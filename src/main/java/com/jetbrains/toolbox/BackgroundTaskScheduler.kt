package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Runs tasks periodically while the app runs, each run with a download session in its context. */
class BackgroundTaskScheduler(private val downloadManager: DownloadManager) :
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {

  fun schedule(name: String, period: Duration, task: suspend CoroutineScope.() -> Unit) = launch {
    while (true) {
      delay(period)
      try {
        withContext(downloadManager.createSession(), task)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        Logger.error(t, "Background task '$name' failed")
      }
    }
  }
}
