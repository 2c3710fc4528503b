package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Rewrites feed and package links the way an enterprise configuration asks: with one in force, a link relative to
 * its server (as the server may hand out) is made absolute on it. Other links pass unchanged.
 */
@Suppress("UNUSED_PARAMETER")
class LinkUpdater(private val enterpriseConfigManager: EnterpriseConfigManager, accountManager: AccountManager) {
  /**
   * Only the URL changes; the rest of the location is kept.
   */
  fun updateIfNeeded(location: FeedLocation): FeedLocation = location.copy(url = resolve(location.url))

  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem =
    item.copy(`package` = item.`package`.copy(url = resolve(item.`package`.url)))

  private fun resolve(url: String): String {
    val server = enterpriseConfigManager.solidConfig.value?.tbeServerUrl?.toHttpUrlOrNull()
    // An empty URL and one that already parses as an absolute http(s) URL are returned unchanged;
    // a path such as "/feed/x" parses as null and is resolved.
    if (server == null || url.isEmpty() || url.toHttpUrlOrNull() != null) return url
    // A URL the server cannot resolve is kept as given.
    return server.resolve(url)?.toString() ?: url
  }
}
