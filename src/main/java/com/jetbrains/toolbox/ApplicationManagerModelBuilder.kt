/*
 * Builds the model from the installed builds and the feed. Feed items that pass the filter are
 * grouped per tool: the first item becomes the entry's root item, the rest are added and sorted.
 * Installed and detected items are grouped per channel: each takes its active item from the
 * channel history, marks its builds on the matching remote entry, and gathers settings from the
 * section providers. Local entries then follow the user's saved order, with channels that are not
 * listed placed last.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/** Builds the model from the installed builds and the feed: one local entry per channel, one remote entry per tool. */
class ApplicationManagerModelBuilder(
  private val settingsManager: SettingsManager,
  private val channelSettingsManager: ChannelSettingsManager,
  private val history: LocalApplicationsHistoryHolder,
  private val localApplications: LocalApplications,
  private val sectionProviders: List<SettingsModelSectionProvider>,
) {
  fun build(feedItems: List<RemoteFeedItem>, filter: ApplicationFilter): ApplicationManagerModel {
    // groupBy keeps feed order, so the first feed item of a tool becomes the root item of its
    // entry.
    val remoteEntries = feedItems.filter { filter.accept(it.applicationType) }
      .groupBy { it.applicationType }.map { (_, items) ->
        ApplicationManagerModelRemoteEntry(items.first()).apply {
          items.drop(1).forEach(::includeRemoteItem)
          sortItems()
        }
      }.sortedWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    // The orders saved under every key are flattened into one list, and the first matching
    // position counts.
    val order = settingsManager.settings.value.ordering.values.flatten()
    val localEntries = (localApplications.localItems.value + localApplications.detectedItems.value)
      .filter { filter.accept(it.applicationType) }
      .groupBy { it.channel }.map { (channel, items) ->
        val active = history.getHistory(channel).getActiveItem(items)
        val remote = remoteEntries.find { it.applicationType == active.applicationType }
          ?.apply { items.forEach { markInstalledBuild(it.build) } }
        val settings = channelSettingsManager.loadChannelSettings(channel) ?: ChannelSettings()
        ApplicationManagerModelLocalEntry(
          active,
          remote?.rootItem ?: active.feedItem,
          items,
          remote,
          settings.filter,
          settings.customName,
          settingsModel = sectionProviders.fold(ToolSettingsModel()) { model, provider ->
            provider.build(active, settings, model)
          }
        )
      }.sortedBy { entry ->
        order.indexOfFirst { it.applicationId == entry.applicationType && it.channelId == entry.localItem.channelId }
          .let { if (it < 0) Int.MAX_VALUE else it }
      }
    return ApplicationManagerModel(localEntries, remoteEntries)
  }
}
