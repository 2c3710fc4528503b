/*
 * Handles feedjet links by moving the modal state from a progress screen to the offered item, or
 * back to normal with a message. load fetches the feed with a new session, capped at FEED_LIMIT,
 * and parses it on the IO dispatcher. accept and decline close the modal, and accept runs the
 * install in this class's own scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * `jetbrains://toolbox/feedjet?feed=<signed feed URL>[&id=<tool id>]` reads that feed, proposes its
 * entry for the tool (the first one without an id) in [UIModalState.FeedjetItem], and on accept has
 * the first of [targets] that takes the entry install it.
 */
class FeedjetManagerImpl(
  private val downloadManager: DownloadManager,
  private val progressManager: ProgressManager,
  private val targets: List<FeedjetTarget>,
  private val notifications: Notifications,
  private val loader: ApplicationFeedJSONLoader,
  private val uiGlobalState: UIGlobalState,
) : FeedjetManager, ProtocolHandler, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  override suspend fun handle(url: URI): Boolean {
    // False lets another handler take the URL, including a feedjet link without a feed.
    if (!url.isToolbox("feedjet")) return false
    val feed = url.queryValue("feed") ?: return false
    val id = url.queryValue("id")
    uiGlobalState.showWindow()
    uiGlobalState.state.value = UIModalState.Progress("Loading $feed")
    val loaded = runCatching { load(feed, id) }.onFailure { Logger.warn(it, "Failed to load $feed") }
    val item = loaded.getOrNull()
    // Resetting to Normal when nothing was found keeps the progress screen from staying up.
    uiGlobalState.state.value = item?.let { UIModalState.FeedjetItem(it) } ?: UIModalState.Normal
    if (item == null) notifications.showInfoMessage(
      loaded.exceptionOrNull()?.let { "Failed to load $feed: ${it.message}" } ?: "Nothing to install from $feed"
    )
    return true
  }

  /**
   * use closes the progress on failure too; any result but Downloaded goes to errorResult before
   * parsing.
   */
  private suspend fun load(feed: String, id: String?): RemoteFeedItem? =
    progressManager.createProgress("Loading $feed", ActionProgress.ProgressType.NORMAL).use { progress ->
      val (result, bytes) = downloadManager.createSession().getAsync(feed, FEED_LIMIT, progress)
      if (result != DownloadResult.Downloaded) errorResult("$result")
      val items = withContext(Dispatchers.IO) { loader.parse(feed, bytes.inputStream()) }.feedItems
      // No id takes the first item; with none matching, null leads to the nothing-to-install
      // message.
      items.firstOrNull { id == null || it.applicationType == id }
    }

  override fun accept(feedItem: RemoteFeedItem) {
    uiGlobalState.state.value = UIModalState.Normal
    // accept returns at once; the install runs here, and the supervisor job keeps one failure from
    // cancelling later installs.
    launch {
      try {
        // none stops at the first target that returns true.
        if (targets.none { it.installFeedjetItem(feedItem) })
          notifications.showInfoMessage("${feedItem.name} cannot be installed here")
      } catch (e: Exception) {
        Logger.warn(e, "Install of ${feedItem.applicationType} ${feedItem.build} failed")
        // The licence page opening is the answer to a build whose licence is not yet accepted.
        if (uiGlobalState.state.value !is UIModalState.LicenseAgreement)
          notifications.showInfoMessage("${feedItem.presentableFullNameAndVersion} was not installed: ${e.message}")
      }
    }
  }

  override fun decline(feedItem: RemoteFeedItem) {
    uiGlobalState.state.value = UIModalState.Normal
  }
}

/**
 * 64 × 1024 × 1024 = 67,108,864 bytes.
 */
private const val FEED_LIMIT = 64L * 1024 * 1024
