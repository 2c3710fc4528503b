package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Rewrites feed and package links the way an enterprise configuration asks (a mirror, its credentials). Without
 * one, which is all there is so far, links pass unchanged. NativeGUIProcess builds it with
 * (enterpriseConfigManager, accountManager): they join the constructor once those types exist.
 */
class LinkUpdater {
  fun updateIfNeeded(location: FeedLocation): FeedLocation = location

  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem = item
}
