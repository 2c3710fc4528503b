/*
 * Keeps a state flow of recent IntelliJ projects found from the application manager model. An init
 * coroutine collects the model and starts a search on each emission, and forcedSearch starts one
 * on demand. Each search runs under a mutex. It merges default and guessed config directories into
 * fields that persist between searches and adds remote feed entries whose application type has no
 * installed entry. It then reads recent-projects files through the cache, re-parsing a file only
 * when it is uncached or newer than its cached copy. Results replace the flow value, except for a
 * FILE_CHANGED search, whose results are appended.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class IntelliJProjectSource(private val modelHolder: ApplicationManagerModelHolder,
                                     private val cache: ProjectCache,
                                     private val osIntegrationManager: OSIntegrationManager,
                                     override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : ProjectSource, CoroutineScope {

	/**
	 * Keyed by application type, merged into on every search by mergeWith and never cleared in
	 * this class, so directories found earlier stay in use.
	 */
	private val defaultConfigDirs: MutableMap<String, Set<String>> = mutableMapOf()
	private val guessedConfigPaths: MutableMap<String, Set<String>> = mutableMapOf()
	/**
	 * Makes launched searches run one at a time, so cache updates and flow emissions from
	 * overlapping searches do not interleave.
	 */
	private val myLock = Mutex()

	private val _projects: MutableStateFlow<List<Project>> = MutableStateFlow(emptyList())
	override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

	/**
	 * Last model entries seen by the collector, compared with each new model to pick the update
	 * reason.
	 */
	var localEntries: List<ApplicationManagerModelLocalEntry> = listOf()
		internal set

	var remoteEntries: List<ApplicationManagerModelRemoteEntry> = listOf()
		internal set

	init {

		launch {
			// collectLatest can cancel this block for a newer model, but the search runs in its
			// own launched coroutine and continues regardless.
			modelHolder.model.collectLatest { model ->
				val reason = when {
					// If both lists changed, the local change wins. The reason is only logged and
					// checked for FILE_CHANGED.
					localEntries != model.localEntries -> ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
					remoteEntries != model.remoteEntries -> ProjectsUpdateReason.REMOTE_ENTRIES_CHANGED
					else -> ProjectsUpdateReason.NO_REASON
				}

				findProjects(reason, model = model)
				// Assigned right after findProjects returns, which is before the launched search
				// has finished.
				localEntries = model.localEntries
				remoteEntries = model.remoteEntries
			}
		}
	}


	override fun forcedSearch() {
		findProjects(ProjectsUpdateReason.FORCED_UPDATE, model = modelHolder.model.value)
	}

	/**
	 * Find IntelliJ projects (IntellijEntries) from the ones installed (LocalEntries) and remote ones (from feed RemoteEntries).
	 */
	private fun findProjects(reason: ProjectsUpdateReason, updatedFile: String = "", model: ApplicationManagerModel) {
		Logger.info("Searching for IntelliJ projects: $reason")
		launch {
			myLock.withLock {
				val projects = try {
					findProjects(updatedFile, model)
				}
				catch (t: Throwable) {
					Logger.error(t, "Failed to find IntelliJ projects")
					// On failure the flow keeps its previous value.
					return@withLock
				}

				// FILE_CHANGED appends to the current list without removing older entries; every
				// other reason replaces the list.
				val updated = if (reason == ProjectsUpdateReason.FILE_CHANGED) { _projects.value + projects } else projects

				_projects.emit(updated)
			}
		}
	}

	private fun findProjects(updatedFile: String, model: ApplicationManagerModel): List<Project> {
		val dataLocations: MutableMap<String, MutableList<String>> = hashMapOf()
		val customNames: MutableMap<String, String> = mutableMapOf()

		// Entries still installing are skipped. Data locations are grouped by application type, so
		// two installs of one type pool their paths.
		val localItems = model.localEntries.filterNot { it.isInstalling }.map {
			val customName = it.customName
			if (customName.isNotEmpty()) {
				customNames[it.localItem.installDir] = customName
			}
			val userPath = it.settingsModel.intellij?.dataLocation
			if (!userPath.isNullOrEmpty()) {
				dataLocations.computeIfAbsent(it.rootItem.applicationType) { mutableListOf() }.add(userPath)
			}
			it.localItem
		}
		val remoteFeed = model.remoteEntries
		IntellijProjectSourceHelper.mergeWith(defaultConfigDirs,
		                                      IntellijProjectSourceHelper.getDefaultConfigDirs(localItems, remoteFeed))
		IntellijProjectSourceHelper.mergeWith(guessedConfigPaths,
		                                      IntellijProjectSourceHelper.getGuessedConfigDirs(localItems, remoteFeed, osIntegrationManager))
		val remoteItems = getFilteredRemoteItems(localItems, remoteFeed)

		Logger.info("Detecting recent projects")
		try {
			// Remote items get no custom names; both passes apply the same updatedFile filter.
			return (findItemsProjects(updatedFile, localItems, dataLocations, customNames)
			        + findItemsProjects(updatedFile, remoteItems, dataLocations))
		}
		catch (t: Throwable) {
			Logger.error(t, "Failed to find projects")
		}
		return emptyList()
	}

	/**
	 * Related applications are considered the remoteItems applications that don't have a localItem version (installed version).
	 */
	private fun getFilteredRemoteItems(localItems: List<LocalFeedItem>,
	                                   remoteFeed: List<ApplicationManagerModelRemoteEntry>,
	): List<RemoteFeedItem> {
		val appTypes = mutableSetOf<String>()
		val remotes = mutableListOf<RemoteFeedItem>()
		// Example: installed type A with feed entries A, B, B keeps only the first B, because A is
		// installed and the second B's type was already seen.
		localItems.asSequence().map { it.applicationType }.forEach { appTypes += it }
		for (remote in remoteFeed.asSequence()) {
			val appType = remote.applicationType
			if (!appTypes.contains(appType)) {
				remotes += remote.rootItem
			}
			appTypes += appType
		}
		return remotes
	}

	private fun <T> findItemsProjects(updatedFile: String,
	                                  items: List<T>,
	                                  dataLocations: Map<String, List<String>>,
	                                  customNames: Map<String, String> = emptyMap(),
	): List<Project> {
		val result = ArrayList<Project>()
		for (item in items) {
			val remoteFeedItem = IntellijProjectSourceHelper.getRemoteFeedItem(item)
			// Items without IntelliJ platform data contribute nothing.
			val data = remoteFeedItem.intelliJPlatform ?: continue
			try {
				for (config in data.configurations) {
					val paths = getConfigPaths(remoteFeedItem, config, dataLocations)
					val customName = if (item is LocalFeedItem) customNames[item.installDir] ?: "" else ""
					paths
						.filter { updatedFile.isEmpty() || updatedFile == it }
						.map { File(it) }
						.filter { it.exists() }
						.forEach {
							val path = it.absolutePath
							// The file is re-parsed when it is uncached or its modification time
							// is later than the cached one; otherwise the cached projects are
							// reused.
							if (!cache.cached(path) || cache.lastModified(path) < it.lastModified()) {
								val detected = IntellijProjectSourceHelper.detectProjectsFromFile(config, it)
								cache.update(path, ProjectCacheItem(detected, it.lastModified()))
							}
							val projects = cache.getProjects(path)
							result.addAll(projects)
							// Each project found gets an open item for this feed item and its
							// custom name, if any.
							for (p in projects) p.appendOpenItem(IntellijProjectSourceHelper.getOpenItem(item, customName))
						}
				}
			}
			catch (t: Throwable) {
				// An exception skips this item's remaining configurations but not other items.
				Logger.warn(t, "Error during processing $item")
			}
		}
		return result
	}

	private fun getConfigPaths(remoteFeedItem: RemoteFeedItem,
	                           config: IntelliJConfiguration,
	                           dataLocations: Map<String, List<String>>): MutableList<String> {
		val appType = remoteFeedItem.applicationType
		// Paths come in order: guessed paths first, then existing options files under default
		// dirs, then user data-location paths, which are checked for existence by the caller.
		val paths: MutableList<String> = guessedConfigPaths[appType]?.toMutableList() ?: mutableListOf()
		defaultConfigDirs[appType]?.let { configDirsFromRelatedRemotes ->
			paths += configDirsFromRelatedRemotes.map { File(it) / "options" / config.recentProjectsFilename }
				.filter { it.exists() }
				.map { it.absolutePath }
		}
		dataLocations[appType]?.let { userLocations ->
			paths += userLocations.map { IntellijProjectSourceHelper.getConfigUserLocationPath(config, it) }
		}
		return paths
	}
}
