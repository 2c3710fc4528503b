/*
 * Reads the feed and the settings afresh on each access, so the quality list and the update found
 * follow their current values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version

/** Picks the app's own update from the feed: a build newer than [currentVersion] of the chosen quality or better. */
class UpdateManagerLocalApplicationsFilter(
  private val remoteApplications: RemoteApplications,
  private val settingsManager: SettingsManager,
  capabilities: Capabilities,
  private val currentVersion: String,
) {
  private val items get() = remoteApplications.remoteFeed.value.items
    .filter { it.applicationType == UpdateManagerApplicationsFilter.SELF_UPDATE_ID }
  private val quality get() = settingsManager.settings.value.update.filter.quality

  /**
   * The default quality is offered even when no feed item has it; qualities sharing a name appear
   * once, sorted by order.
   */
  val filter get() = LocalApplicationsFilter(
    quality,
    (items.map { it.quality } + ApplicationQuality.default).distinctBy { it.name }.sortedBy { it.order }
  )

  /**
   * Keeps items whose quality order is at most the chosen one and whose build is newer, then takes
   * the highest build. With chosen order 1, items of order 0 and 1 qualify. Null when nothing is
   * newer.
   */
  fun findUpdate(): RemoteFeedItem? =
    items.filter { it.qualityOrder() <= quality.order && Version(it.build) > Version(currentVersion) }
      .maxByOrNull { Version(it.build) }
}
