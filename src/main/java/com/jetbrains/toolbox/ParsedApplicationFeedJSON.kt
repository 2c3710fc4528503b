package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * One feed document as read, less the entries and patches that do not fit this machine; includedFeeds are still to be
 * fetched.
 */
data class ParsedApplicationFeedJSON(
  val feedGenerationTime: String?,
  val includedFeeds: List<FeedLocation>,
  val feedItems: List<RemoteFeedItem>,
  val services: List<ServiceInfo>,
  val patches: List<RemotePatchItem>,
  val properties: FeedProperties
)
