/*
 * Builds one merged, filtered list of projects from several project sources and publishes it as a
 * sorted state flow of entries. An emission from any source, a change in the dominating local
 * entries or a change in the projects settings triggers updateProjects. Under a mutex,
 * updateProjects gathers every source's current value, runs the list through the ProjectsHelper
 * chain and attaches Space VCS info to local projects. The projects field and the state flow are
 * replaced only when the filtered list differs. A separate coroutine reports project statuses once
 * the state has stayed unchanged for 30 seconds.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.CoroutineContext

/**
 * The default context uses a SupervisorJob, so a failure in one launched collector does not cancel
 * its siblings.
 */
class ProjectsManagerImpl(
    private val projectSources: List<ProjectSource>,
    private val settingsManager: SettingsManager,
    val statisticsManager: StatisticsManager,
    private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectsManager, CoroutineScope {
    /**
     * Holds the last filtered list; each new result is compared with it, so an equal rebuild emits
     * nothing.
     */
    private var projects = emptyList<Project>()
    /**
     * Holds only entries whose activation has a non-empty dominates list; these are passed to
     * addDominates during filtering.
     */
    private var dominatingItems = emptyList<ApplicationManagerModelLocalEntry>()
    /**
     * Serialises updateProjects, so triggers from different sources never interleave their reads
     * of the sources with their writes of projects and the state.
     */
    private val updateLock = Mutex()

    private val _state = MutableStateFlow(emptyList<ApplicationManagerModelProjectEntry>())
    override val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()

    init {
        projectSources.forEach {
            launch {
                // collectLatest cancels a still-running or waiting update when the source emits
                // again. The emitted value is ignored because updateProjects reads every source
                // itself.
                it.projects.collectLatest { _ ->
                    updateProjects()
                }
            }
        }
        launch {
            // Report project statuses once the state has been stable for 30 seconds
            state.debounce(30_000).collect {
                // Throws if the scope was cancelled after the emission, so no report is sent for a
                // cancelled manager.
                ensureActive()
                statisticsManager.reportProjectStatuses(it)
            }
        }
    }

    /**
     * Keeps only the local entries that dominate other items and updates the projects when they change.
     * @param items local entries
     */
    suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
        // An entry is dropped when its activation is null or its dominates list is null or empty;
        // given dominates of [] and ["x"], only the second entry is kept.
        val dominates = items.filter { it.localItem.feedItem.activation?.dominates.isNullOrEmpty() == false }
        // List equality skips the rebuild when the same dominating entries arrive again.
        if (dominatingItems != dominates) {
            dominatingItems = dominates
            ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED.let {
                Logger.info("Updating projects, reason: $it")
                updateProjects()
            }
        }
    }

    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings): Unit = coroutineScope {
        // Only the projects part of the settings is compared; changes to any other setting do not
        // rebuild the list here.
        if (oldSettings.projects != newSettings.projects) {
            ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED.let {
                Logger.info("Updating projects, reason: $it")
                updateProjects()
            }
        }
    }

    override suspend fun refresh() {
        projectSources.forEach { source ->
            try {
                // A failing source is logged and the loop moves on, so the remaining sources still
                // run their forced search.
                source.forcedSearch()
            } catch (t: Throwable) {
                Logger.error(t, "$source failed to find projects")
            }
        }
    }

    /**
     * Returns the last stored list without waiting for an update that is in progress.
     */
    fun getProjects() = projects

    /**
     * Each source's current value is read here rather than the emitted one, so any trigger
     * rebuilds the list from all sources together; one update runs at a time, so the last one
     * stored is built from the newest values.
     */
    private suspend fun updateProjects(): Unit = updateLock.withLock {
        val started = Instant.now()
        val rawProjectsList = mutableListOf<Project>()
        projectSources.forEach {
            rawProjectsList.addAll(it.projects.value)
        }

        val filteredProjects = filter(rawProjectsList)
        // Entries are emitted only on change and are sorted by the entry type's natural ordering.
        if (projects != filteredProjects) {
            projects = filteredProjects
            _state.emit(projects.map {
                fromProject(it)
            }.sorted())
        }
        Logger.info("Total projects update took ${ChronoUnit.MILLIS.between(started, Instant.now())}ms. Found ${filteredProjects.size} projects")
    }

    suspend fun filter(projects: List<Project>): List<Project> {
        // Settings are read each time filter runs, so the favorite and hidden sets reflect the
        // current settings value.
        val favorites = settingsManager.settings.value.favoriteProjects
        val hidden = settingsManager.settings.value.hiddenProjects

        val filtered = with(ProjectsHelper) {
            // Steps run in this order: removeHidden comes before setupFavorites,
            // setDefaultOpenItems and addDominates, so those later steps see only the list left
            // after removal.
            projects.mergeProjects()
                .updateHidden(hidden, settingsManager)
                .removeHidden(hidden)
                .setupFavorites(favorites)
                .setDefaultOpenItems(settingsManager.settings.value)
                .addDominates(dominatingItems)
                .addExistingGitVcs()
        }

        return mergeWithSpaceProjects(filtered)
    }

    private suspend fun mergeWithSpaceProjects(projects: List<Project>): List<Project> {
        // Space projects act only as a lookup for local ones. For example, local [A] and space [S]
        // return [A, S], where A may gain VCS items from S.
        val (space, local) = projects.partition { it.type == ProjectType.Space }

        // Each local project's remote URLs are passed in, and every returned item is added to that
        // same project object.
        local.forEach { project ->
            spaceVcsInfoProvider.provideInfosIfExist(space, project.vcsInfo.map { it.getRemoteUrl() }).forEach { item ->
                project.addVcsItem(item)
            }
        }

        return local + space
    }

    /**
     * Searches the last stored list and returns the first project with any VCS info similar to
     * info, or null if none matches.
     */
    fun getProjectByVcsInfo(info: VcsInfo): Project? =
        projects.firstOrNull { it.vcsInfo.any { vcsInfoInner -> vcsInfoInner.isSimilar(info) } }

}
