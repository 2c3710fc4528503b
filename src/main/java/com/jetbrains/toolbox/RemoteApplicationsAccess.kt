package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** The remote feed as last loaded, and a way to load it anew. */
interface RemoteApplicationsAccess {
  val remoteFeed: StateFlow<RemoteFeed>
  suspend fun updateRemoteFeed()
}
