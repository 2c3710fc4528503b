/*
 * Shows snackbars through a SnackbarHostState handed in later by connect, and suppresses a message
 * while the same text is already showing. showSnackbar records the text in a mutex-guarded set,
 * waits for a host, shows it with retries, then removes the text again. If the info has a
 * notification type, the outcome is logged as a counter. The result is true when the action was
 * pressed, false otherwise, and null for duplicates or failed attempts.
 */
package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class SnackbarManagerImpl(
    val statisticsManager: StatisticsManager
) : SnackbarManager {
    private lateinit var connectedState: SnackbarHostState
    private val mutex = Mutex()
    private val messages = mutableSetOf<String>()

    fun connect(snackbarHostState: SnackbarHostState) {
        connectedState = snackbarHostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): Boolean? {
        // Checking and inserting under one lock stops two concurrent calls with the same text from
        // both passing.
        val isMessageAlreadyDisplayed = mutex.withLock {
            if (messages.contains(info.legacyMessage)) {
                true
            } else {
                messages.add(info.legacyMessage)
                false
            }
        }

        if (isMessageAlreadyDisplayed) {
            return null
        }

        val res = try {
            // wait until a snackbar host state has been connected
            while (!::connectedState.isInitialized) {
                delay(100)
            }
            // Up to 10 attempts 500 ms apart; if every attempt throws IllegalStateException, retry
            // yields null and no statistics are logged.
            retry(10, 500) {
                connectedState.showSnackbar(
                    info.legacyMessage,
                    info.legacyActionLabel,
                    duration = when (info.duration) {
                        InAppNotificationDuration.Short -> SnackbarDuration.Short
                        InAppNotificationDuration.Long -> SnackbarDuration.Long
                        InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
                    }
                )
            }
        } finally {
            // Runs even when showing throws, so a failed message never stays blocked.
            mutex.withLock {
                messages.remove(info.legacyMessage)
            }
        }

        if (res == null) {
            return null
        }
        info.notificationType?.let {
            statisticsManager.logger.log(
                Fus.Counters.UI.notifications, if (res == SnackbarResult.ActionPerformed) FusEnums.UIAction.OK else FusEnums.UIAction.CANCEL, FusEnums.UIGenerator.MOUSE, it
            )
        }
        return res == SnackbarResult.ActionPerformed
    }

    private suspend fun <T> retry(times: Int, delay: Long, action: suspend () -> T): T? {
        repeat(times) {
            try {
                return action()
            } catch (e: IllegalStateException) {
                Logger.warn("Cannot show snackbar: " + e.message)
                delay(delay)
            }
        }
        Logger.warn("Failed to show snackbar after $times attempts")
        return null
    }

}
