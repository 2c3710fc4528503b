/*
 * Builds the list of recent Visual Studio solutions on Windows by reading each version's
 * most-recently-used list from the current user's registry and turning every existing .sln file
 * into a Project. A search runs on a background IO scope whenever the model's Rider local entries
 * change or forcedSearch is called. Each run holds a mutex while it searches and emits, so runs
 * never overlap. Each project gets an open item for the matching installed Visual Studio version,
 * then one for every Rider entry known at that moment.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Win32Integration.RegistryHive
import com.jetbrains.toolbox.Win32Integration.listRegKeys
import com.jetbrains.toolbox.Win32Integration.listRegValues
import com.jetbrains.toolbox.Win32Integration.readRegValue
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString

import java.io.File
import java.time.Instant

import kotlin.io.nameWithoutExtension
import okhttp3.internal.toImmutableList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(private val modelHolder: ApplicationManagerModelHolder,
                                private val localApplications: LocalApplications) : ProjectSource, CoroutineScope {

    /**
     * Read-only view of the results; it holds an empty list until the first search emits.
     */
    override val projects get() = _projects.asStateFlow()

    private val _projects = MutableStateFlow(listOf<Project>())
    /**
     * SupervisorJob keeps one failed search from cancelling the other coroutines in this scope,
     * and Dispatchers.IO suits the blocking registry and file calls.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO
    private val myLock = Mutex()

    /**
     * Snapshot of the model's Rider entries, replaced only when their content changes, and read by
     * every search to append open items.
     */
    private var riderFeedItems = listOf<ApplicationManagerModelLocalEntry>()

    init {
        launch {
            modelHolder.model.collectLatest { model ->
                val newRiderFeedItems = model.localEntries.filter { f -> f.applicationType == "Rider" }
                // Lists are compared by content, so model updates that leave the Rider entries
                // unchanged start no search; a first model with no Rider entries also equals the
                // initial empty list and starts none.
                if (newRiderFeedItems != riderFeedItems) {
                    riderFeedItems = newRiderFeedItems.toImmutableList()
                    // This call only launches the search and returns, so collectLatest cancelling
                    // this block on a newer model does not cancel a running search.
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    /**
     * Launches forced Visual Studio projects search.
     */
    override fun forcedSearch() = findProjects(ProjectsUpdateReason.FORCED_UPDATE)

    /**
     * Logs the trigger and launches the search; the caller never waits for the result.
     */
    private fun findProjects(reason: ProjectsUpdateReason) {
        Logger.info("Searching for VS projects: $reason")
        launch {
            myLock.withLock {
                _projects.emit(findProjects())
            }
        }
    }

    /**
     * Finds Visual Studio projects.
     */
    private fun findProjects(): MutableList<Project> {
        val result = mutableListOf<Project>()

        // On any other OS the search yields an empty list.
        if (!OS.isWindows) {
            return result
        }

        // Installed applications are read once per search, at its start.
        val detectedItems = localApplications.detectedItems.value
        val thresholdVersion = Version("14.0")

        val baseKey = """SOFTWARE\Microsoft\VisualStudio"""
        // Each subkey name is treated as a version string, e.g. "14.0", which becomes the
        // application type "VisualStudio14.0".
        listRegKeys(RegistryHive.RegistryHive_HKCU, baseKey).forEach { current ->
            val expectedInstallation = "VisualStudio$current"
            val feedItem = findVsFeedItem(detectedItems, expectedInstallation)
            if (feedItem == null) {
                Logger.info("recent projects search for Visual Studio$current is ignored since it isn't installed")
            } else {
                // E.g. "12.0" is below 14.0 and uses ProjectMRUList, while "15.0" uses the
                // MRUItems key.
                val isVsNew = thresholdVersion <= Version(current)
                val key = if (isVsNew) {
                    "$baseKey\\$current\\MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items"
                } else {
                    "$baseKey\\$current\\ProjectMRUList"
                }

                listRegValues(RegistryHive.RegistryHive_HKCU, key).forEach { name ->
                    var filePath = readRegValue(RegistryHive.RegistryHive_HKCU, key, name)
                    // MRU entries can carry extra information after the file name,
                    // separated by '||' (before 14.0) or by '|' (14.0 and newer)

                    val pos = filePath.indexOf(if (isVsNew) "|" else "||")
                    // Requiring pos > 0 leaves the value whole when the separator is absent or at
                    // index 0.
                    if (pos > 0) {
                        filePath = filePath.take(pos)
                    }

                    // The extension check ignores case.
                    if (!filePath.endsWith(".sln", true)) {
                        return@forEach Logger.info("file name in registry value $name key $key doesn't end with '.sln', skipping")
                    }

                    val expandedSlnFilePath = expandEnvironmentVariables(filePath)

                    if (filePath != expandedSlnFilePath) {
                        Logger.info("expanded file name $filePath to $expandedSlnFilePath")
                    }

                    val slnFile = File(expandedSlnFilePath)
                    // A relative path has no base directory to resolve against, so it is skipped.
                    if (!slnFile.isAbsolute) {
                        return@forEach Logger.info("file path $expandedSlnFilePath in registry value $name key $key isn't absolute, skipping")
                    }

                    if (!slnFile.exists()) {
                        return@forEach Logger.info("file $expandedSlnFilePath in registry value $name key $key doesn't exist, skipping")
                    }

                    // Try to guess the last access time by looking at the files beside the solution - which are caches (if the solution file was accessed at least once)
                    var lastAccessGuess = slnFile.lastModified()

                    // The guess becomes the latest modification time among the solution and its
                    // cache files; a missing file reports 0, so it never wins.
                    listOf(".sdf", ".suo", ".v12.suo").forEach { ext ->
                        val testFile = File(slnFile.canonicalFile.parent + StandardPaths.separator + slnFile.nameWithoutExtension + ext)
                        val testLastMod = testFile.lastModified()
                        if (testLastMod > lastAccessGuess) {
                            lastAccessGuess = testLastMod
                        }
                    }

                    Logger.debug("adding recent project file ${slnFile.absolutePath} last access guessed time ${Instant.ofEpochMilli(lastAccessGuess).toISOString()}")

                    val project = Project(
                            name = slnFile.nameWithoutExtension,
                            fullPath = slnFile.absolutePath,
                            displayPath = slnFile.absolutePath,
                            lastModified = Instant.ofEpochMilli(lastAccessGuess),
                            type = ProjectType.Local)

                    // The Visual Studio item comes first with an empty custom name, then the Rider
                    // entries in model order.
                    project.appendOpenItem(OpenItem.fromFeedItem(feedItem, ""))
                    riderFeedItems.forEach {
                        project.appendOpenItem(OpenItem.fromFeedItem(it.localItem, it.customName))
                    }
                    result.add(project)
                }
            }
        }

        return result
    }

    /**
     * Returns the first detected item whose type equals e.g. "VisualStudio14.0"; null means that
     * version is treated as not installed.
     */
    private fun findVsFeedItem(items: List<LocalFeedItem>, expectedInstallation: String) =
        items.firstOrNull { it.applicationType == expectedInstallation }
}
