/*
 * Holds the current application feed as a StateFlow, seeded from feeds bundled as resources by
 * preloadFeedFromResources and replaced by downloaded, filtered feeds in updateRemoteFeed. Callers
 * can suspend in awaitFirstFeedUpdate until updateRemoteFeed first publishes a feed. That gate is
 * a semaphore that starts with no free permit, paired with an atomic flag, so it opens exactly
 * once and stays open.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.filter.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean

class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader
) : RemoteApplicationsAccess {
    /**
     * Starts with all three lists empty, so collectors of remoteFeed see an empty feed until a
     * preload or an update replaces it.
     */
    private val myRemoteFeed = MutableStateFlow(
        RemoteFeed(
            items = emptyList(),
            patches = emptyList(),
            services = emptyList()
        )
    )
    override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

    // Starts with no available permits; released once the first remote feed has been loaded
    private val myFirstFeedLoadLock = Semaphore(1,1)
    /**
     * Guards the one-time release: only the caller that flips it from false to true touches the
     * semaphore.
     */
    private val myFirstFeedLoaded = AtomicBoolean(false)

    fun preloadFeedFromResources() {
        Logger.debug("Preloading Release, Android Studio and Third-party feeds from resources")

        // Any failure while reading or parsing is logged and leaves myRemoteFeed unchanged,
        // because the assignment runs only after every resource has been parsed.
        try {
            // Resource paths with no matching stream are dropped by mapNotNull, and each stream
            // that is found is closed once parsing finishes.
            val feedItemsFromResources = feedLocationProvider.feedsFromResources().mapNotNull {
                javaClass.getResourceAsStream(it)?.use { stream ->
                    applicationFeedJSONLoader.parse(it, stream)
                }
            }
            // Resource feeds supply no patches, so the patch list is left empty here.
            myRemoteFeed.value = RemoteFeed(
                feedItemsFromResources.flatMap { it.feedItems },
                emptyList(),
                feedItemsFromResources.flatMap { it.services }
            )
        } catch (t: Throwable) {
            Logger.error(t, "Unable to load built-in feed")
        }
    }

    override suspend fun updateRemoteFeed(): Unit {
        Logger.debug("Started fetching applications feeds: remote")
        val items = applicationFeedDownloader.updateFeeds(feedLocationProvider.feeds())
        // Filtering runs on the combined downloaded feeds before anything is published.
        val applicationsFeeds = feedFilter.filter(items)
        val feedItems = applicationsFeeds.feedItems
        val services = applicationsFeeds.services
        val patches = applicationsFeeds.patchItems

        // The check only treats the result as empty when items, patches and services are all
        // empty; any one non-empty list counts as a result.
        if (feedItems.isEmpty() && patches.isEmpty() && services.isEmpty()) {
            Logger.warn("Feed update return en empty result, not updating current feed items")
            errorResult("Failed to download feed")
        }

        Logger.warn("Feed update finished, found: ${feedItems.size} items, ${patches.size} patches")
        myRemoteFeed.value = RemoteFeed(feedItems, patches, services)
        // Released by the first update only: a waiter in awaitFirstFeedUpdate may hold the permit
        // when a later update runs, and gives it back itself.
        if (myFirstFeedLoaded.compareAndSet(false, true)) {
            try {
                myFirstFeedLoadLock.release()
            } catch (exception: IllegalStateException) {
                // ignore if it was already released
            }
        }
    }

    /**
     * Takes the permit and hands it straight back, so waiters resume one after another after the
     * first release, and later calls return at once.
     */
    suspend fun awaitFirstFeedUpdate(): Unit = myFirstFeedLoadLock.withPermit { }
}
