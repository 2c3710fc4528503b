package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Installs an item proposed from outside, if it is of its kind. */
interface FeedjetTarget {
  /** False when [feedItem] is not for this target. */
  suspend fun installFeedjetItem(feedItem: RemoteFeedItem): Boolean
}
