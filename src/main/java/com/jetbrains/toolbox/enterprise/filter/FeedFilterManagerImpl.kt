package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager

/**
 * The rules come from the enterprise server named by the enterprise configuration. Without a configuration, which is
 * all there is so far, every item passes.
 */
@Suppress("UNUSED_PARAMETER")
class FeedFilterManagerImpl(
  downloadManager: DownloadManager,
  accountManager: AccountManager,
  enterpriseConfigManager: EnterpriseConfigManager,
) : FeedFilterManager {
  override suspend fun filter(result: ApplicationFeedDownloaderResult) = result
}
