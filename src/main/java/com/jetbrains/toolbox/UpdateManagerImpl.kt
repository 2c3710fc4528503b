package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The folder beside the running app that its own updates are unpacked into, one folder a build. */
val updateDirectory =
  File(UpdateManagerImpl::class.java.protectionDomain.codeSource.location.toURI()).parentFile / "update"

/**
 * Hands over to the newest build unpacked in [updateDirectory] that is newer than this one, if there is one: starts its
 * command with [argv], waits for it and exits with its exit code.
 */
fun runUnpackedUpdate(argv: Array<String>) {
  // Only folders holding an item file count, and only builds newer than the running one. E.g. with
  // 2.1 running, folders 2.0 and 2.2 give 2.2.
  val dir = updateDirectory.listFiles().orEmpty()
    .filter { (it / LocalApplicationsFeed.ITEM_FILE).isFile && Version(it.name) > Version(Build.version) }
    .maxByOrNull { Version(it.name) } ?: return
  val item = settingsJson.decodeFromString(
    LocalFeedItem.serializer(),
    (dir / LocalApplicationsFeed.ITEM_FILE).readText()
  )
  // The child's exit code becomes this process's, and this process stays alive until the child
  // ends.
  exitProcess(
    ProcessBuilder(listOf(getPathUnderRootDirectory(dir, item.feedItem.`package`.command).path) + argv)
      .inheritIO()
      .start()
      .waitFor()
  )
}

/**
 * The app's own update, offered by the feed's self-update entry. Applying it unpacks the new build into
 * `update/<build>` beside the running app, which [runUnpackedUpdate] takes up at its next start; the running files
 * stay as they are.
 */
class UpdateManagerImpl(
  private val remoteApplications: RemoteApplications,
  private val localApplications: LocalApplications,
  private val localFeed: LocalApplicationsFeed,
  private val notifications: Notifications,
  progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  settingsManager: SettingsManager,
  capabilities: Capabilities,
  statisticsManager: StatisticsManager,
  private val filter: UpdateManagerLocalApplicationsFilter,
  uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManager,
  commandLine: CommandLine,
  storageManager: StorageManager,
) : UpdateManager, FeedjetTarget, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  override val status = MutableStateFlow(UpdateInfo(filter.filter))
  private val channel = LocalChannel(UpdateManagerApplicationsFilter.SELF_UPDATE_ID, updateDirectory.path)

  init {
    // StateFlows always hold a value, so combine emits at once and the first check runs at start;
    // after that, every feed or settings change checks again.
    launch { combine(remoteApplications.remoteFeed, settingsManager.settings) { _, _ -> }.collect { check() } }
  }

  /** An update already unpacked is not offered again. */
  private fun offered() = filter.findUpdate()?.takeUnless { (channel.channelDirectory / it.build).exists() }

  private fun check() {
    val item = offered()
    status.update { it.copy(filter = filter.filter, updateAvailable = item != null, version = item?.version.orEmpty(),
      nameAndVersion = item?.presentableFullNameAndVersion.orEmpty(), whatsNew = item?.whatsNew) }
  }

  /** With [force] the feed is read again first. */
  override suspend fun update(force: Boolean) {
    if (force) remoteApplications.updateRemoteFeed()
    // With nothing to apply, status is still refreshed, since a forced feed read may have changed
    // it.
    val item = offered() ?: return check()
    val progress = pendingActions.subscribe(
      channel,
      "Updating to ${item.presentableFullNameAndVersion}",
      ActionProgress.ProgressType.NORMAL
    ) ?: return
    status.update { it.copy(updateRunning = true) }
    try {
      progress.use {
        val unpacked = localApplications.install(InstallItem(channel, item, null), channel, emptyList(), progress)
        // The unpacked build leaves the local feed; runUnpackedUpdate finds it by its folder and
        // item file instead.
        localFeed.remove(unpacked)
        notifications.showInfoMessage(
          "${item.presentableFullNameAndVersion} is ready in ${unpacked.installDir} and starts with the next launch"
        )
      }
    } catch (e: Exception) {
      Logger.error(e, "Update to ${item.presentableFullNameAndVersion} failed")
      progress.finish(e.message ?: e.toString())
      // The retry runs in its own coroutine, so waiting on the snackbar does not hold this call or
      // the finally below; it retries only when the snackbar gives true.
      launch {
        if (snackbarManager.showSnackbar(SnackbarInfo.updateError(e.message ?: e.toString())) == true) update(force)
      }
    } finally {
      // After a success the build's folder exists, so check() stops offering it.
      status.update { it.copy(updateRunning = false) }
      check()
    }
  }

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem): Boolean {
    // Only the self-update entry is taken; false leaves the item to other targets. The feed is
    // read again first.
    if (feedItem.applicationType != UpdateManagerApplicationsFilter.SELF_UPDATE_ID) return false
    update(true)
    return true
  }
}
