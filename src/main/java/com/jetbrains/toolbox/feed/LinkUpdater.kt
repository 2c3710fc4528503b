package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager

/**
 * Rewrites feed and package links the way an enterprise configuration asks (a mirror, its credentials). Without
 * one, which is all there is so far, links pass unchanged.
 */
@Suppress("UNUSED_PARAMETER")
class LinkUpdater(enterpriseConfigManager: EnterpriseConfigManager, accountManager: AccountManager) {
  fun updateIfNeeded(location: FeedLocation): FeedLocation = location

  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem = item
}
