/*
 * Groups the feed items of one application type into one entry and turns the entry into a UI
 * model. Items come in through the constructor and includeRemoteItem. sortItems then picks the
 * root and orders the list, so it should run after all items are added. Equality and hashing both
 * compare toJSON snapshots.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {
    val applicationType = item.applicationType
    val rootItem: RemoteFeedItem get() = myRootItem
    private var myRootItem: RemoteFeedItem = item

    val remoteItems: List<RemoteFeedItem>
        get() = myAllRemoteItems

    private val myAllRemoteItems: MutableList<RemoteFeedItem> = mutableListOf()
    private val myPatches: MutableMap<String, InstallPatchSequence> = mutableMapOf()
    private val myInstalledBuilds: MutableSet<String> = mutableSetOf()

    init {
        includeRemoteItem(item)
    }

    /**
     * Returns false and leaves the entry unchanged when the type differs, and duplicate items are
     * not filtered out.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        if (applicationType != item.applicationType) {
            return false
        }

        myAllRemoteItems += item
        return true
    }

    fun markInstalledBuild(build: String) {
        myInstalledBuilds += build
    }

    fun sortItems() {
        // The root is the best item by quality and version, and it is picked before the list is
        // re-sorted by version alone.
        val newRoot = myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion)
        if (newRoot == null) {
            return
        }
        myRootItem = newRoot
        myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)

    }

    // find it's patch and return "installItem", or null if it doesn't exist
    fun findInstallItem(targetChannel: LocalChannel?, applicationType: String, build: String): InstallItem? {
        for (item in myAllRemoteItems) {
            if (item.applicationType == applicationType && item.build == build) {
                return findInstallItem(targetChannel, item)
            }
        }
        return null
    }

    // find it's patch and return "installItem"
    fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem {
        return InstallItem(targetChannel, item, myPatches[item.build])
    }


    fun findReinstallItem(build: String): RemoteFeedItem? {
        var bestMatchItem: RemoteFeedItem? = null
        // keep the item with the lowest quality order whose version is not older than the given build
        for (remoteItem in myAllRemoteItems) {
            // A valid current pick is kept unless this item has a strictly lower quality order,
            // while an invalid pick gives way to any item that is not older than the given build.
            if (bestMatchItem != null && bestMatchItem.isValid() && bestMatchItem.qualityOrder() <= remoteItem.qualityOrder()) {
                continue
            }
            if (Version(build) > Version(remoteItem.build)) {
                continue
            }
            bestMatchItem = remoteItem
        }
        // Example: for build 2.0 with items 2.0 (order 1) and 2.1 (order 0), 2.1 replaces 2.0 and
        // is returned. With only 2.0, the pick equals the build and null is returned.
        if (bestMatchItem?.build == build) {
            return null
        }
        return bestMatchItem
    }

    fun toJSON(): ApplicationManagerModelRemoteEntryModel {
        // The open button targets the item with the lowest quality order, or the root if the list
        // is empty.
        return ApplicationManagerModelRemoteEntryModel(
            rootItem = ApplicationManagerModelRemoteFeedItem.fromFeedItem(rootItem),
            updateAvailable = false,
            presentableFullName = rootItem.presentableFullName,
            allRemoteItems = myAllRemoteItems.toList(),
            installedBuilds = myInstalledBuilds.toList(),
            openButtonAction = ToolOpenItem.fromFeedItem(myAllRemoteItems.minByOrNull { it.quality.order } ?: myRootItem)
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ApplicationManagerModelRemoteEntry) {
            return false
        }

        // Equality follows the entry's current contents, so mutating an entry also changes its
        // hash code.
        return this.toJSON() == other.toJSON()
    }

    override fun hashCode(): Int {
        return this.toJSON().hashCode()
    }

    companion object {
        val compareForFeed: Comparator<ApplicationManagerModelRemoteEntry> = Comparator { a, b ->
            val ao = a.rootItem.orderValue
            val bo = b.rootItem.orderValue
            // A lower orderValue of the root sorts first, and ties fall back to name and version.
            if (ao == bo) RemoteFeedItem.compareByNameAndVersion.compare(a.rootItem, b.rootItem) else ao - bo
        }
    }
}
