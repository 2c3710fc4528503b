package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult

/** Narrows a downloaded feed to what the enterprise configuration allows. */
interface FeedFilterManager {
  /**
   * The result keeps only allowed feed and patch items.
   */
  suspend fun filter(result: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
