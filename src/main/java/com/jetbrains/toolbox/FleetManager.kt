/*
 * Finds, installs and opens Fleet through the shared application and feed models. The local and
 * remote item lists are read from their current values on each call, so results follow the latest
 * feed refresh. Installing returns the new local item that opening needs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import java.net.URI

/**
 * The application type that marks Fleet's entries in both the local items and the remote feed.
 */
const val FLEET_ID = "fleet"

/** Fleet as a tool: the installed one, the newest one the feed offers, install and open. */
class FleetManager(
  private val applicationManager: ApplicationManager,
  private val localApplications: LocalApplications,
  private val remoteApplications: RemoteApplications,
  channelSettingsManager: ChannelSettingsManager,
) {
  fun installed(): LocalFeedItem? = localApplications.localItems.value.firstOrNull { it.applicationType == FLEET_ID }

  /**
   * Picks the highest build by version order, not the first entry in feed order; null when the
   * feed has no Fleet entry.
   */
  fun offered(): RemoteFeedItem? = remoteApplications.remoteFeed.value.items
    .filter { it.applicationType == FLEET_ID }
    .maxByOrNull { Version(it.build) }

  /**
   * getOrThrow turns a failed install result into an exception thrown to the caller.
   */
  suspend fun install(item: RemoteFeedItem): LocalFeedItem =
    applicationManager.installApplication(FLEET_ID, item.build).getOrThrow()

  suspend fun open(item: LocalFeedItem, url: URI) =
    applicationManager.startApplication(FLEET_ID, item.channelId, listOf(url.toString()))
}
