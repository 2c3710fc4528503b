/*
 * Keeps one StateFlow of disk usage that other code observes. recalculateSize adds up the files of
 * every installed build other than the active one, in channels whose active item is not detected.
 * updateIDELeftoverSize scans the JetBrains config, cache and data roots for directories named
 * after a feed tool's data directory that no installed build uses and that have not been touched
 * for 30 days. observe re-measures those leftovers, and deleteLeftovers removes them one
 * application at a time. Each step replaces only its own field through update, so the steps do not
 * overwrite each other's results.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application.Companion.toApplication
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callers read usage to show sizes; deleteLeftovers acts on whatever leftover list usage holds at
 * the time of the call.
 */
interface ApplicationDiskUsage {
  val usage: StateFlow<DiskUsage>
  suspend fun deleteLeftovers(application: LeftoverIDEDirectoryInfo.Companion.Application)
}

/**
 * Sizes the builds kept for rollback and finds the IDE config, cache and data directories of builds no longer
 * installed, untouched for a month.
 */
class ApplicationDiskUsageImpl(
  downloadManager: DownloadManager,
  statisticsManager: StatisticsManager,
  settingsManager: SettingsManager,
) : ApplicationDiskUsage, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
  /**
   * Starts empty until recalculateSize and updateIDELeftoverSize have run; the scope runs on
   * Dispatchers.IO, so observe measures off the main threads.
   */
  override val usage = MutableStateFlow(DiskUsage())

  /** The IDEs keep writing into their directories, so the leftover sizes are measured again every hour. */
  fun observe() = launch {
    // Runs until the scope is cancelled; the first re-measure comes an hour after observe is
    // called, not at once.
    while (true) {
      delay(1.hours)
      // A directory removed by something else drops out of the list; the rest keep their
      // application and get a fresh size and modification time.
      usage.update { u ->
        u.copy(
          leftoverDirectories = u.leftoverDirectories
            .filter { it.directory.exists() }
            .map { it.copy(directoryInfo = directoryInfo(it.directory)) }
        )
      }
    }
  }

  override suspend fun deleteLeftovers(
    application: LeftoverIDEDirectoryInfo.Companion.Application
  ) = withContext(Dispatchers.IO) {
    // Applications are compared by equality, so every listed directory of that application goes,
    // from any of the three roots, and the other directories keep their order.
    val (deleted, kept) = usage.value.leftoverDirectories.partition { it.application == application }
    // deleteRecursively reports failure by returning false rather than throwing; the directory
    // still leaves the list below.
    deleted.forEach { it.directory.deleteRecursively() }
    usage.update { it.copy(leftoverDirectories = kept) }
  }

  suspend fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) = withContext(Dispatchers.IO) {
    // Channels whose active item is detected are skipped. In the others, every installed build
    // except the active one counts: a channel with A active and B and C kept adds the sizes of B
    // and C.
    val bytes = entries
      .filterNot { it.localItem.isDetected }
      .flatMap { it.installedItems - it.localItem }
      .sumOf { directoryInfo(File(it.installDir)).size }
    usage.update { it.copy(oldBuildsBytes = bytes) }
  }

  suspend fun updateIDELeftoverSize(
    model: ApplicationManagerModel,
    osIntegrationManager: OSIntegrationManager
  ) = withContext(Dispatchers.IO) {
    // These are the data directory names of every installed build in every channel, not only the
    // active ones, so no installed build's directory is ever a leftover.
    val used = model.localEntries
      .flatMap { it.installedItems }
      .mapNotNullTo(HashSet()) { it.feedItem.intelliJPlatform?.dataDirectoryName }
    // Feed items without a data directory name are dropped here, which makes the !! below hold;
    // with duplicate names, associateBy keeps the last item.
    val known = model.remoteEntries
      .flatMap { it.remoteItems }
      .filter { it.intelliJPlatform?.dataDirectoryName.orEmpty().isNotBlank() }
      .associateBy { it.intelliJPlatform!!.dataDirectoryName }
    // Only the direct children of each root are checked; listFiles gives null for a missing root,
    // which orEmpty turns into no children. A child must be a directory named after a feed tool
    // that no installed build uses. The age filter uses the newest time of anything inside, so one
    // file touched 29 days ago keeps the whole directory out.
    val leftovers = ideDirectoryRoots().flatMap { it.listFiles().orEmpty().asList() }.mapNotNull { dir ->
      known[dir.name]
        ?.takeIf { dir.isDirectory && dir.name !in used }
        ?.let { LeftoverIDEDirectoryInfo(dir, directoryInfo(dir), it.toApplication()) }
    }.filter { it.directoryInfo!!.lastModified.isBefore(Instant.now().minus(30, ChronoUnit.DAYS)) }
    usage.update { it.copy(leftoverDirectories = leftovers) }
  }

  /**
   * Uses the XDG base directory variables, each falling back to its default under the home
   * directory when unset or blank; each root is the JetBrains folder inside, e.g.
   * ~/.cache/JetBrains.
   */
  private fun ideDirectoryRoots() = listOf(
    "XDG_CONFIG_HOME" to ".config",
    "XDG_CACHE_HOME" to ".cache",
    "XDG_DATA_HOME" to ".local/share"
  ).map { (variable, default) ->
    File(
      System.getenv(variable)?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/$default",
      "JetBrains"
    )
  }

  /**
   * Walks the whole tree, root included. Size counts regular files only, and lastModified is the
   * newest time of any entry. A missing directory walks nothing and gives size 0 at the epoch.
   */
  private fun directoryInfo(dir: File): DirectoryInfo {
    var size = 0L
    var lastModified = 0L
    dir.walk().forEach {
      if (it.isFile) size += it.length()
      lastModified = maxOf(lastModified, it.lastModified())
    }
    return DirectoryInfo(size, Instant.ofEpochMilli(lastModified))
  }
}
