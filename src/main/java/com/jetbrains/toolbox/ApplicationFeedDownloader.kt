/*
 * Reads a list of feed locations and every feed they include, breadth first, through one download
 * session, and parses each into a ParsedApplicationFeedJSON. It then merges the items, services,
 * patches and properties of all read feeds into one ApplicationFeedDownloaderResult, in read
 * order. A URL is downloaded at most once, so repeated or circular includes end. The progress is
 * hidden and is closed by use whether the update succeeds or fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.StorageManager

/**
 * 64 shifted left by 20 bits: 64 × 1,048,576 bytes, the size limit passed for each feed download.
 */
private const val FEED_SIZE_LIMIT = 64L shl 20

/** Downloads feeds and the feeds they include into one result. */
@Suppress("UNUSED_PARAMETER")
class ApplicationFeedDownloader(
  accountManager: AccountManager,
  selfSettingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val progressManager: ProgressManager,
  private val loader: ApplicationFeedJSONLoader,
  storageManager: StorageManager,
) {
  /** Reads each feed once; when one fails, the update fails and its progress ends with the error. */
  suspend fun updateFeeds(locations: List<FeedLocation>): ApplicationFeedDownloaderResult =
    progressManager.createProgress("Tool feed", ActionProgress.ProgressType.HIDDEN).use { progress ->
      val session = downloadManager.createSession()
      val pending = ArrayDeque(locations)
      val read = HashSet<String>()
      val feeds = ArrayList<ParsedApplicationFeedJSON>()
      try {
        while (pending.isNotEmpty()) {
          val location = pending.removeFirst()
          // add returns false for a URL already seen, so repeated and cyclic includes are skipped
          // before any download.
          if (!read.add(location.url)) continue
          progress.update(location.url)
          // Only a bearer authenticator yields an Authorization value; any other type, or none,
          // sends no token.
          val token = location.authenticator?.takeIf { it.type == "bearer" }?.let { "Bearer ${it.token}" }
          val (result, bytes) = session.getAsync(location.url, FEED_SIZE_LIMIT, progress, token)
          // Every outcome but Downloaded goes to errorResult, which stops the loop and reaches the
          // catch below.
          when (result) {
            DownloadResult.Downloaded -> {}
            is DownloadResult.Failed -> errorResult(result.error)
            is DownloadResult.NotConnected -> errorResult("Could not connect to ${location.url}: ${result.error}")
            else -> errorResult("Failed to download ${location.url}: $result")
          }
          // Included feeds join the back of the queue, so a feed's includes are read after the
          // feeds listed beside it.
          feeds += loader.parse(location.url, bytes.inputStream()).also { pending += it.includedFeeds }
        }
      }
      catch (e: ErrorResultException) {
        // The error message is recorded on the progress before the exception goes on to the
        // caller.
        progress.finish(e.message)
        throw e
      }
      // The lists are concatenated in read order; for properties, the fold with map plus lets a
      // later feed's value replace an earlier one's for the same key.
      ApplicationFeedDownloaderResult(
        feeds.flatMap { it.feedItems },
        feeds.flatMap { it.services },
        feeds.flatMap { it.patches },
        FeedProperties(feeds.fold(emptyMap()) { all, feed -> all + feed.properties.values })
      )
    }
}
