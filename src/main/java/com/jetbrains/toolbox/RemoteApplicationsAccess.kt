package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** The tools on offer, as the last feed update left them. */
interface RemoteApplicationsAccess {
  val remoteFeed: StateFlow<RemoteFeed>

  /**
   * Fetches the feed again; the result arrives through remoteFeed.
   */
  suspend fun updateRemoteFeed()
}
