package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tools installed by other means, found through their desktop entries: an entry whose command ends
 * with a feed item's package command. The build comes from the install's `build.txt` when present.
 */
class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
  suspend fun detect(): List<LocalFeedItem> = if (!OS.isLinux) emptyList() else withContext(Dispatchers.IO) {
    val feedItems = remoteApplications.remoteFeed.value.items.filter { it.`package`.command.isNotEmpty() }
    val found = mutableMapOf<String, LocalFeedItem>()
    DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()) { _, entry ->
      val command = entry["Exec"]?.let { Regex("^\"([^\"]+)\"|^(\\S+)").find(it) }?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
        ?.takeIf { File(it).isFile }
        ?: return@walkDesktopEntriesLocations
      val candidates = feedItems.filter { command.endsWith("/" + it.`package`.command) }
      val installDir = candidates.firstOrNull()?.let { command.removeSuffix("/" + it.`package`.command) }
        ?: return@walkDesktopEntriesLocations
      val build = File(installDir, "build.txt").takeIf { it.isFile }?.readText()?.trim()?.substringAfter('-')
      val feedItem = candidates.find { it.build == build } ?: candidates.maxBy { Version(it.build) }.let { if (build == null) it else it.copy(build = build) }
      found[installDir] = LocalFeedItem(feedItem, LocalChannel("detected", installDir), installDir, isDetected = true)
    }
    found.values.toList()
  }
}
