/*
 * Immutable snapshot of one feed state, holding application items, patches and services, which is
 * always replaced as a whole.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class RemoteFeed(
    val items: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<ServiceInfo>
)
