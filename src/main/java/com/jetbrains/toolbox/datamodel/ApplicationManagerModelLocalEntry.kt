package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem

/**
 * One installed channel of a tool: [localItem] is its active build, [installedItems] every build
 * kept in the channel, [rootItem] the feed item that describes the tool. [remoteEntry] is the
 * tool's entry in the feed, null when the feed does not offer it.
 */
data class ApplicationManagerModelLocalEntry(
    val localItem: LocalFeedItem,
    val rootItem: RemoteFeedItem,
    val installedItems: List<LocalFeedItem>,
    val remoteEntry: ApplicationManagerModelRemoteEntry?,
    val filter: ChannelSettings.Filter,
    val customName: String = "",
    val isInstalling: Boolean = false,
    val settingsModel: ToolSettingsModel = ToolSettingsModel(),
) {
    val applicationType: String get() = localItem.applicationType

    /**
     * The newest feed build above the active one that the channel filter lets through: of its
     * quality or better and not skipped. Null for detected installs, which are not updated here.
     */
    fun getDefaultUpdateItem(): InstallItem? {
        if (localItem.isDetected) return null
        // With no feed entry there is nothing to update to.
        val entry = remoteEntry ?: return null
        // Version compares dotted parts as numbers, so "223.10" is above "223.9".
        val current = Version(localItem.build)
        // compareByVersion puts the newest first
        return entry.remoteItems
            .filter {
                // Only builds strictly newer than the active one pass, so the active build is
                // never offered. When nothing passes, the result is null.
                it.qualityOrder() <= filter.quality.order && it.build !in filter.skipped && Version(it.build) > current
            }
            .minWithOrNull(RemoteFeedItem.compareByVersion)
            ?.let { entry.findInstallItem(localItem.channel, it) }
    }
}
