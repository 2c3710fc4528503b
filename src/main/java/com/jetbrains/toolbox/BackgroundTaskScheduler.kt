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

/** Runs background work again and again while the app runs; a failed run is logged and the next one comes. */
class BackgroundTaskScheduler(private val downloadManager: DownloadManager) :
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {

  /** Each run of [task] has a download session in its context. */
  fun schedule(name: String, period: Duration, task: suspend CoroutineScope.() -> Unit) = launch {
    // Each run gets a new session, so it uses the manager's settings as they are at that moment.
    repeat(period, name) { withContext(downloadManager.createSession(), task) }
  }

  suspend fun repeat(period: Duration, name: String = "", task: suspend () -> Unit): Nothing {
    while (true) {
      // The delay comes first, so the first run happens one period after scheduling, not at once.
      delay(period)
      try {
        task()
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Logger.error(t, "Background task '$name' failed")
      }
    }
  }
}
