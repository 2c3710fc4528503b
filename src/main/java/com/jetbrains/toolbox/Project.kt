/*
 * Project holds one project's metadata plus mutable lists of open items and VCS entries, which
 * later calls grow or prune in place. merge and appendOpenItem add items without duplicates, and
 * addVcsItem replaces an entry that has the same remote URL. The companion's comparators order
 * projects newest first, breaking ties by name, and put favorites first for the feed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant
import kotlinx.coroutines.runBlocking

data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val type: ProjectType,
    val lightIconUrl: String = "",
    val darkIconUrl: String = "",
    private val openItems: MutableList<OpenItem> = mutableListOf(),
    val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
    var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.empty,
    var favorite: Boolean = false,
    private val isRemote: Boolean = type != ProjectType.Local,
    val url: String = ""
) {
    /**
     * Items from other are appended in their order unless already present. Then, if any item is
     * installed, all uninstalled ones are dropped: [A installed, B not] becomes [A], while [B not,
     * C not] is kept whole.
     */
    fun merge(other: Project) {
        for (element in other.openItems) {
            appendOpenItem(element)
        }
        if (openItems.any { it.installed }) {
            openItems.removeIf {
                !it.installed
            }
        }
    }

    fun sortOpenItems() {
        openItems.sort()
    }

    fun appendOpenItem(item: OpenItem) {
        // contains relies on OpenItem equality, so an equal item is skipped and the first
        // occurrence keeps its position.
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }

    /**
     * Returns the backing mutable list itself as a read-only view, so callers see later merges and
     * sorts.
     */
    fun openItems(): List<OpenItem> = openItems

    fun addVcsItem(info: VcsInfo) {
        // runBlocking blocks the calling thread while both remote URLs are obtained for every
        // existing entry.
        vcsInfo.removeIf {
            runBlocking { it.getRemoteUrl() == info.getRemoteUrl() }
        }
        vcsInfo.add(info)

    }

    /**
     * The two lists are new, so adding to one project's lists leaves the other untouched, but the
     * OpenItem and VcsInfo elements are shared.
     */
    fun deepCopy(): Project =
        Project(
            name,
            fullPath,
            displayPath,
            lastModified,
            type,
            lightIconUrl,
            darkIconUrl,
            openItems.toMutableList(),
            vcsInfo.toMutableList(),
            defaultOpenItemKey,
            favorite,
            isRemote,
            url
        )

    companion object {
        fun compareByTime(a: Project, b: Project): Int =
            when (a.lastModified == b.lastModified) {
                true -> compareLexical(a, b)
                // The arguments are swapped, so a later timestamp sorts first.
                false -> b.lastModified.compareTo(a.lastModified)
            }

        private fun compareLexical(a: Project, b: Project) =
            a.name.compareTo(b.name)

        // A favorite always precedes a non-favorite, so favorite "Zed" comes before non-favorite
        // "Alpha".
        private fun compareForFeed(a: Project, b: Project): Int = when {
            //sort favorites by name first, then others by time
            a.favorite && b.favorite -> compareLexical(a, b)
            a.favorite && !b.favorite -> -1
            !a.favorite && b.favorite -> 1
            else -> compareByTime(a, b)
        }

        private val feedComparator = Comparator<Project> { a, b -> compareForFeed(a, b) }
    }
}
