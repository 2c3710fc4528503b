package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Installs tools offered from outside the app, once the user agrees. */
interface FeedjetManager {
  /**
   * Both answers close the FeedjetItem dialog and return the screen to normal.
   */
  fun accept(feedItem: RemoteFeedItem)
  fun decline(feedItem: RemoteFeedItem)
}
