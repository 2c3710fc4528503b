/*
 * Keeps IDE update and restart notifications in step with the installed-application model. Changes
 * in the update manager status, the model, pending actions and a 30-minute timer each bump a
 * counter in a state flow, and a debounced collector then recomputes the wanted notifications.
 * updateNotifications runs under a mutex and compares the new set, keyed by stateKey, with the map
 * of shown ones. It cancels jobs whose entry vanished or changed and launches showNotification for
 * new or changed entries. All coroutines share one scope on a named thread pool under a supervisor
 * job, which a shutdown hook cancels before shutting the pool down.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.namedThreadPool
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IntelliJUpdateNotifier(
    private val applicationManager: ApplicationManager,
    private val modelHolder: ApplicationManagerModelHolder,
    private val pendingActions: ApplicationPendingActions,
    private val updateManager: UpdateManager,
    private val statisticsManager: StatisticsManager
) {

    /**
     * Pairs a notification with the job showing it, so comparing info decides whether that job can
     * be kept.
     */
    private data class IdeNotificationState(
        val info: IdeNotification,
        val job: Job
    )

    /**
     * A SupervisorJob keeps one failing notification job from cancelling its siblings or the
     * trigger collectors.
     */
    private val rootJob = SupervisorJob()

    /**
     * Serializes updateNotifications so two runs cannot interleave the read, diff and write of
     * notificationsState.
     */
    private val lock = Mutex()

    /**
     * The hook thread is created unstarted; the JVM starts it at shutdown, after notificationScope
     * exists.
     */
    private val threadPool = namedThreadPool("IDE Notificator", Int.MAX_VALUE, 3).also {
        Runtime.getRuntime().addShutdownHook(thread(false, isDaemon = true, name = "IDE Notifications Shutdown") {
            runCatching { rootJob.cancel() }
            runCatching { notificationScope.cancel() }
            runCatching { it.shutdown() }
        })
    }

    private val notificationScope: CoroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext = rootJob +
                CoroutineName("IDE Notifications") +
                threadPool.asCoroutineDispatcher()
    }

    /**
     * Holds every launched notification by stateKey, including completed ones until the next
     * recompute removes them.
     */
    private val notificationsState = ConcurrentHashMap<String, IdeNotificationState>()


    init {

        val counter = AtomicInteger()
        // A state flow drops a value equal to the current one, so each trigger emits a fresh
        // counter value to be seen.
        val _state = MutableStateFlow(0)
        val state = _state.asStateFlow()
        val fireUpdate = suspend { _state.emit(counter.incrementAndGet()) }

        //handle new state every time a model, update state, installed version or pending action is changed
        notificationScope.launch {
            // Three triggers within 777 ms emit 1, 2, 3, but debounce passes only 3, giving one
            // recompute. It reads the model's current value, not the emitted number.
            state
                .debounce(777)
                .collect { updateNotifications(modelHolder.model.value.localEntries) }
        }

        //update every 30 minutes
        notificationScope.launch {
            // Runs until the scope is cancelled.
            while (true) {
                delay(Duration.ofMinutes(30).toMillis())
                fireUpdate()
            }
        }

        notificationScope.launch { updateManager.status.collect { fireUpdate() } }

        notificationScope.launch { modelHolder.model.collect { fireUpdate() } }

        notificationScope.launch { pendingActions.pendingProgress.collect { fireUpdate() } }
    }


    private suspend fun updateNotifications(locals: List<ApplicationManagerModelLocalEntry>) = lock.withLock {
        // Takes a snapshot so the filters below are not affected by removals made during them.
        val oldState = notificationsState.toMap()

        // If two entries share a stateKey, associateBy keeps the last one.
        val newEntries = collectUpdateEntries(locals).associateBy { it.stateKey }

        Logger.info { "New IDE notifications state: ${if (newEntries.isEmpty()) "NONE" else newEntries.toSortedMap().values.joinToString { "\n        $it" }}" }

        //cleanup state from the already completed jobs
        oldState
            .filter { it.value.job.isCompleted }
            .forEach { notificationsState.remove(it.key) }

        //stop listening for not existing updates
        oldState
            .filter { it.key !in newEntries }
            .forEach { (k, v) ->
                v.job.cancelAndJoin()
                // cancelAndJoin waits for the old job to finish before its key is dropped.
                notificationsState.remove(k)
            }

        //handle new entries and not changed state. If everything is ok leave it
        newEntries.forEach { (key, info) ->
            val shown = notificationsState[key]

            // Relies on IdeNotification equality, so an unchanged entry keeps its running job.
            if (shown?.info == info) return@forEach //nothing has changed

            // The old job for the key is stopped first, so two versions of one notification never
            // run together.
            shown?.job?.cancelAndJoin()

            val newJob = notificationScope.launch {
                info.showNotification()
            }

            notificationsState[key] = IdeNotificationState(info, newJob)
        }
    }

    /**
     * channelFlow lets the loop call send, and toList gathers everything once the block ends.
     * While an update runs the list is empty, so updateNotifications cancels every shown
     * notification.
     */
    private suspend fun collectUpdateEntries(localEntries: List<ApplicationManagerModelLocalEntry>): List<IdeNotification> =
        channelFlow {
            //don't emit anything while an update is running
            if (runCatching { updateManager.status.value.updateRunning }.getOrDefault(false)) return@channelFlow
            // Detected items, non-IDE entries and items with a pending action produce nothing.
            localEntries.forEach { localEntry ->
                if (localEntry.localItem.isDetected) return@forEach
                //this is not an IDE
                if (localEntry.rootItem.intelliJPlatform == null) return@forEach
                //skip items that are under progress
                if (pendingActions.isUnderProgress(localEntry.localItem) != null) return@forEach
                //handle update if we have update blindly don't check anything else
                val update = localEntry.getDefaultUpdateItem()

                // Every installed item gets its own update notification, so two installed items
                // with one update give two notifications.
                if (update != null) {
                    localEntry.installedItems.forEach { send(IdeUpdateAvailableNotification(applicationManager, it, update, statisticsManager)) }
                    return@forEach
                } else {
                    //In case of no update check for new installed item
                    localEntry.installedItems.forEach {
                        //if we already have the latest just do nothing
                        if (it == localEntry.localItem) return@forEach
                        // Without an update, each installed item that differs from localItem
                        // yields a restart notification.
                        send(
                            IdeRestartAvailableNotification(
                                applicationManager,
                                it,
                                localEntry.localItem.feedItem,
                                statisticsManager
                            )
                        )
                    }
                }
            }
        }.toList()
}
