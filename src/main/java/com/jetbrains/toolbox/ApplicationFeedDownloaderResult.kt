/*
 * Holds one downloaded feed's result: the entries and patches kept for this machine, the service
 * descriptions, and the feed-wide properties.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(val feedItems: List<RemoteFeedItem>,
                                           val services: List<ServiceInfo>,
                                           val patchItems: List<RemotePatchItem>,
                                           val properties: FeedProperties
)
