/*
 * Builds the scrollable project list that keyboard navigation can drive. It filters and orders the
 * entries, then splits them into a Favorites section, a collapsible Local section and one
 * collapsible section for each Space instance domain. All rows go into one flat list of ListItem
 * rows, and each row's place in that list is its index in the LazyColumn. That is why each
 * header's index is captured as it is appended: the toggle handlers and the locate-by-domain
 * effect use it to scroll. Local and favorite rows share a per-project opening flag between
 * keyboard and mouse launches.
 */
package compose.components

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.VerticalScrollable
import compose.components.decorations.defaultTween
import compose.components.layout.ItemTitle
import compose.components.layout.getTitleIconContent
import kotlinx.coroutines.delay
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Inline content that renders the Space icon inside titles
 */
internal val titleSpaceIconContent = getTitleIconContent {
    // Used as the trailing icon in every local or favorite title whose Space domain has no
    // matching instance.
    SpaceIcon()
}

/**
 * A full list of projects grouped into the favorites, local and space
 *
 * @param projects list of projects to draw
 * @param filter user input to filter the list
 */
@Composable
fun ProjectsList(
    projects: List<ApplicationManagerModelProjectEntry>,
    filter: String = "",
    lazyListState: LazyListState = rememberLazyListState(),
    locateSpaceProjectsForDomain: String? = null,
    onSpaceProjectsLocated: () -> Unit = {},
    onProjectLaunched: () -> Unit = {},
) {
    val i18n = LocalI18n.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    val osIntegrationManager = LocalOsIntegration.current
    // Storage and service instances are collected as Compose state, so a change to either
    // recomposes this function and rebuilds every row below.
    val storage = storageManager.storage.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val instances = LocalServiceManager.current.serviceInstances.collectAsState()

    // Favorites are kept whatever the filter is, so they never disappear while searching.
    val sortedProjects = filterAndSortByPriority(projects, filter)

    // With nothing left after filtering, it returns early. None of the remembered states below and
    // no LaunchedEffect run in that composition.
    if (sortedProjects.isEmpty()) {
        return NoProjects(filter)
    }

    // Local projects land in `local`, and so do Space projects whose instance is not connected:
    // they stay listed there, their title warning of it. The rest land in `space`.
    val (local, space) = sortedProjects.partition {
        // For example, with one Space instance on domain D, a Space project whose first VCS entry
        // points at D goes to `space`. A Space project on any other domain stays in `local`. A
        // project with no VCS entry yields a null domain and matches no instance that has a
        // domain.
        it.project.type == ProjectType.Local || instances.value.none { instance ->
            instance is SpaceServiceInstance && instance.domain == it.project.vcsInfo.firstOrNull()?.repoProvider?.domain
        }
    }

    // Remembered without keys, so one holder with a 3000 ms opening duration lives as long as this
    // composable does.
    val listProjectsDisablingHandler =
        remember {
            ResettableStatesHolder(
                coroutineScope = coroutineScope,
                openingStateDuration = 3000L,
            )
        }
    // Called on every composition with the unfiltered `projects`, not with the filtered
    // `sortedProjects`.
    listProjectsDisablingHandler.rememberResettableListState(projects)

    val spaceInstances = instances.value.filterIsInstance<SpaceServiceInstance>()
    // A project is grouped by the domain of its first VCS entry, which an instance matches.
    val spaceProjectsByInstanceDomain =
        space.groupBy { it.project.vcsInfo.firstOrNull()?.repoProvider?.domain }
    // True when any project in the full, unfiltered list is a Space project on that domain. A
    // filter that hides all of an instance's projects therefore does not bring up the "no
    // projects" row; only an instance with no Space projects at all does.
    val spaceProjectsAvailabilityByInstanceDomain =
        spaceInstances.associate { instance ->
            instance.domain to
                projects.any { it.project.type == ProjectType.Space && it.project.vcsInfo.firstOrNull()?.repoProvider?.domain == instance.domain }
        }

    // Only local projects (with those of an instance not connected) get the Favorites section.
    // Space favorites stay inside their instance group.
    val (favorites, notFavorites) = local.partition { it.project.favorite }

    // Used by the title lambdas to decide whether a Space project's domain still has a matching
    // instance.
    val spaceInstanceDomains = spaceInstances.map { it.domain }

    // Rows are only ever appended, so a row's position here is its LazyColumn index. The header
    // indices captured below rely on this order. Header keys ("favorites", "Local", each domain)
    // share one key space with project keys.
    val projectsList: MutableList<ListItem> = mutableListOf()

    // Favorites are never collapsible and have no stored expand state.
    if (favorites.isNotEmpty()) {
        projectsList.add(
            ListItem(
                "favorites",
                isHeader = true,
                draw = {
                    ColumnHeader(i18n.tr("Favorites"), Modifier.background(MaterialTheme.colors.surface))
                },
            )
        )
        for (projectEntry in favorites) {
            // The same state object is captured by both the Enter handler and the click handler,
            // so either launch path shows the row as opening.
            val projectOpeningLocally = listProjectsDisablingHandler.getOrPut(projectEntry, coroutineScope)
            // An Enter launch marks the row as opening, then reports a KEYBOARD launch through
            // openProject. A mouse click goes through OpenProjectClick with the same flag.
            projectsList.add(
                element = ListItem(
                    key = projectEntry.key,
                    isHeader = false,
                    onEnter = {
                        projectOpeningLocally.value = true
                        openProject(
                            statisticsManager,
                            applicationManager,
                            coroutineScope,
                            onProjectLaunched,
                            projectEntry,
                            FusEnums.UIGenerator.KEYBOARD,
                        )
                    },
                    draw = { selected ->
                        Project(
                            entry = projectEntry,
                            current = selected,
                            opening = projectOpeningLocally.value,
                            onClick = OpenProjectClick(
                                projectEntry,
                                projectOpeningLocally,
                                statisticsManager,
                                applicationManager,
                                coroutineScope,
                                onProjectLaunched,
                            ),
                        ) { name ->
                            if (projectEntry.project.type == ProjectType.Space &&
                                !spaceInstanceDomains.contains(projectEntry.project.vcsInfo.firstOrNull()?.repoProvider?.domain)
                            ) {
                                // A Space favorite whose domain has no instance gets a warning
                                // title. Its tooltip names the domain, and orEmpty substitutes an
                                // empty string when the entry has no VCS domain.
                                ItemTitle(
                                    name,
                                    Modifier,
                                    true,
                                    i18n.tra(
                                        "projects.missingUrl.tooltip",
                                        "url" to projectEntry.project.vcsInfo.firstOrNull()?.repoProvider?.domain
                                            .orEmpty()
                                    ),
                                    titleSpaceIconContent
                                )
                            } else ProjectTitleContent(projectEntry, spaceInstanceDomains, i18n)
                        }
                    },
                ),
            )
        }
    }
    if (notFavorites.isNotEmpty()) {
        // Keyed on `filter`, so this state is rebuilt whenever the filter text changes. Any
        // non-empty filter forces the section open. An empty filter restores the stored "Local"
        // preference, defaulting to expanded when nothing is stored. A storage change alone does
        // not rebuild it.
        val expanded = remember(filter) {
            mutableStateOf(
                when {
                    filter.isNotEmpty() -> true
                    else -> storage.value.displayProjectLists["Local"] ?: true
                },
            )
        }
        // Animates the number of visible rows rather than their height. Expanding with 12 projects
        // steps the count from 0 up to 12 over 250 ms, and each step recomposes with that many
        // rows. Collapsing counts back down to 0.
        val localProjectsCount by animateIntAsState(
            targetValue = if (expanded.value) notFavorites.size else 0,
            animationSpec = defaultTween(250),
        )
        // This equals the list size before the header is added, so it is the header's own index.
        // With a Favorites header and 3 favorites it is 4. The toggle lambda captures it so it can
        // scroll back to this header.
        val headerIndex = projectsList.lastIndex + 1
        // `lastIndex + 1` is the current size, so this is a plain append.
        projectsList.add(
            index = projectsList.lastIndex + 1,
            element = ListItem(
                key = "Local",
                isHeader = true,
                draw = {
                    ColumnHeader(
                        title = i18n.tr("Local"),
                        modifier = Modifier.background(MaterialTheme.colors.surface),
                        collapsible = true,
                        expanded = expanded.value,
                        onClick = {
                            toggleProjectList(
                                coroutineScope,
                                expanded,
                                storageManager,
                                lazyListState,
                                headerIndex,
                            )
                        },
                    )
                },
            ),
        )

        // getOrNull covers frames where the animated count is still above the current number of
        // projects, for instance after the list shrank during an expand animation.
        repeat(localProjectsCount) {
            notFavorites.getOrNull(it)?.let { projectEntry ->
                val projectOpeningLocally = listProjectsDisablingHandler.getOrPut(projectEntry, coroutineScope)
                projectsList.add(
                    element = ListItem(
                        key = projectEntry.key,
                        onEnter = {
                            projectOpeningLocally.value = true
                            openProject(
                                statisticsManager,
                                applicationManager,
                                coroutineScope,
                                onProjectLaunched,
                                projectEntry,
                                FusEnums.UIGenerator.KEYBOARD,
                            )
                        },
                        draw = { selected ->
                            Project(
                                entry = projectEntry,
                                current = selected,
                                opening = projectOpeningLocally.value,
                                onClick = OpenProjectClick(
                                    projectEntry,
                                    projectOpeningLocally,
                                    statisticsManager,
                                    applicationManager,
                                    coroutineScope,
                                    onProjectLaunched,
                                ),
                            ) { name ->
                                if (projectEntry.project.type == ProjectType.Space &&
                                    !spaceInstanceDomains.contains(projectEntry.project.vcsInfo.firstOrNull()?.repoProvider?.domain)
                                ) {
                                    ItemTitle(
                                        name,
                                        Modifier,
                                        true,
                                        i18n.tra(
                                            "projects.missingUrl.tooltip",
                                            "url" to projectEntry.project.vcsInfo.firstOrNull()?.repoProvider?.domain
                                                .orEmpty()
                                        ),
                                        titleSpaceIconContent
                                    )
                                } else {
                                    // Unlike favorite rows, local rows pass the display name on to
                                    // ProjectTitleItem.
                                    ProjectTitleItem(projectEntry, spaceInstanceDomains, i18n, name)
                                }
                            }
                        },
                    ),
                )
            }
        }
    }

    // -1 means there is no group to scroll to. The LaunchedEffect below acts only on a
    // non-negative index.
    val indexOfSpaceProjectsGroupToLocate = remember { mutableStateOf(-1) }
    // Grouping by domain visits each distinct domain once, in first-seen order.
    // key(instanceDomain) ties this domain's remembered expand state and count animation to the
    // domain rather than to its position in the loop.
    for (instanceDomain in spaceInstances.groupBy { it.domain }.keys) key(instanceDomain) {
        // Projects are grouped by defaultOpenItemKey, with an empty key renamed to
        // NONE_VALUE_FOR_IDE. Each group is then filtered and sorted on its own, with its
        // favorites first, and the groups are concatenated in first-seen order.
        val spaceProjectsByInstanceSlightlySortedByIde =
            spaceProjectsByInstanceDomain[instanceDomain]?.let { instanceProjects ->
                sortSpaceProjects(
                    spaceProjects = instanceProjects,
                    filter = filter,
                )
            } ?: emptyList()
        // Takes the display name of the first instance with this domain. Since the domain came
        // from that same list, such an instance exists.
        val spaceOrgName =
            spaceInstances.groupBy { it.domain }[instanceDomain]?.firstOrNull()?.name ?: ""
        // Same rule as the Local section, except the preference is stored under the domain itself.
        val expanded = remember(filter) {
            mutableStateOf(
                when {
                    filter.isNotEmpty() -> true
                    else -> storage.value.displayProjectLists[instanceDomain] ?: true
                },
            )
        }
        val projectsCount by animateIntAsState(
            targetValue = if (expanded.value) spaceProjectsByInstanceSlightlySortedByIde.size else 0,
            animationSpec = defaultTween(250),
        )
        // Captured before the header is added, so it is the header's own index and the scroll
        // target for both toggling and locating.
        val headerIndex = projectsList.lastIndex + 1
        projectsList.add(
            index = headerIndex,
            element = ListItem(
                key = instanceDomain,
                isHeader = true,
                draw = {
                    ColumnHeader(
                        modifier = Modifier.background(MaterialTheme.colors.surface),
                        collapsible = true,
                        expanded = expanded.value,
                        onClick = ToggleHeaderClick(
                            coroutineScope,
                            expanded,
                            instanceDomain,
                            storageManager,
                            lazyListState,
                            headerIndex,
                        ),
                    ) {
                        OrganizationHeaderContent(spaceOrgName, i18n)
                    }
                },
            ),
        )
        // Recording the index changes the LaunchedEffect key, which starts the scroll to this
        // header.
        if (instanceDomain == locateSpaceProjectsForDomain) {
            indexOfSpaceProjectsGroupToLocate.value = headerIndex
        }

        // `== false` skips the null case, where the domain is absent from the availability map.
        // The placeholder appears only while the section is expanded.
        if (expanded.value && spaceProjectsAvailabilityByInstanceDomain[instanceDomain] == false) {
            projectsList.add(
                ListItem(
                    key = "$instanceDomain-no-projects",
                    draw = {
                        CompositionLocalProvider(
                            LocalTextStyle provides MaterialTheme.typography.body1.copy(color = SECONDARY_TEXT_COLOR.current),
                        ) {
                            NoFavoritesContent(
                                spaceInstances = spaceInstances,
                                domain = instanceDomain,
                                i18n = i18n,
                                osIntegrationManager = osIntegrationManager,
                            )
                        }
                    },
                ),
            )
        }
        // Space rows have no Enter handler and no opening flag; SpaceProject is always told the
        // entry was not cloned from Space.
        repeat(projectsCount) {
            spaceProjectsByInstanceSlightlySortedByIde.getOrNull(it)?.let { projectEntry ->
                val isClonedFromSpace = false
                projectsList.add(
                    element = ListItem(key = projectEntry.key) { selected ->
                        SpaceProject(projectEntry, selected, isClonedFromSpace)
                    },
                )
            }
        }
    }

    val layoutDirection = LocalLayoutDirection.current
    // The same bottom padding goes to both the scroll container and the LazyColumn.
    val columnPadding = PaddingValues(bottom = LIST_BOTTOM_PADDING)
    VerticalScrollable(
        scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        contentPadding = columnPadding,
        scrollbarPadding = PaddingValues(
            start = DefaultScrollbarPaddings.calculateStartPadding(layoutDirection),
            top = DefaultScrollbarPaddings.calculateTopPadding(),
            end = DefaultScrollbarPaddings.calculateEndPadding(layoutDirection),
            bottom = DefaultScrollbarPaddings.calculateBottomPadding(),
        ),
    ) {
        // While filtering, the first row is preselected, so Enter acts on the top match.
        LazyColumnWithKeyboardNavigation(
            items = projectsList,
            state = lazyListState,
            preselectFirst = filter.isNotEmpty(),
            contentPadding = columnPadding,
        )
    }

    // Re-runs when the requested domain or the target index changes. The reset to -1 below
    // restarts the effect, and the guard then exits at once.
    LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocate.value) {
        if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocate.value > -1) {
            val animationDelay = 250L
            // Waits the same 250 ms as the row-count tween before scrolling, then waits again
            // before clearing the target and notifying the caller.
            delay(animationDelay)
            lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocate.value)
            // Reset the target once the group has been scrolled to
            delay(animationDelay)
            indexOfSpaceProjectsGroupToLocate.value = -1
            onSpaceProjectsLocated()
        }
    }
}

/**
 * Keeps the favorites whatever the filter and puts them first, then the projects whose name or path
 * match the filter, best match first, then the others whose name, URL, path or repository path hold it
 */
private fun filterAndSortByPriority(projects: List<ApplicationManagerModelProjectEntry>, filter: String?) =
    projects.partition { it.project.favorite }.let { (favorites, others) ->
        val matches = others.filterAndSortByPriority(filter.orEmpty())
        // The result is all favorites, unfiltered, then the ranked matches from the list
        // extension, then any remaining others whose combined text contains the filter. An empty
        // or null filter keeps every project, because every string contains "". For example, with
        // filter "api", a project whose only hit is "api" in its URL lands in the third group.
        favorites + matches + others.filter {
            // Matching is a case-insensitive substring search over name, URL, display path and the first
            // repo path joined by spaces. A filter containing a space can therefore match across two
            // fields.
            val textToSearch = "${it.project.name} ${it.project.url} ${it.project.displayPath} ${
                it.project.vcsInfo.firstOrNull()?.repoPath
            }"

            // `!in matches` checks membership by equality across the whole `matches` list, which
            // keeps a project from appearing twice.
            it !in matches && textToSearch.lowercase().contains(filter.orEmpty().lowercase())
        }
    }

/**
 * Groups Space projects by their default IDE, then filters and sorts each group
 */
private fun sortSpaceProjects(spaceProjects: List<ApplicationManagerModelProjectEntry>, filter: String?) =
    spaceProjects
        .groupBy { it.defaultOpenItemKey }
        .mapKeys { (ideName, _) -> ideName.ifEmpty { NONE_VALUE_FOR_IDE } }
        .mapValues { (_, repositories) -> filterAndSortByPriority(repositories, filter) }
        .flatMap { it.value }
