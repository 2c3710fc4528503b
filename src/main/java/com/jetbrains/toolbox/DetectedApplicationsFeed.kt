package com.jetbrains.toolbox

import com.jetbrains.toolbox.Win32Integration.RegistryHive
import com.jetbrains.toolbox.Win32Integration.listRegKeys
import com.jetbrains.toolbox.Win32Integration.listRegValues
import com.jetbrains.toolbox.Win32Integration.readRegValue
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tools installed by other means. On Linux they are found through their desktop entries: an entry
 * whose command ends with a feed item's package command. The build comes from the install's
 * `build.txt` when present. On Windows they are found in the registry (see [detectVisualStudio]).
 */
class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
  /**
   * Windows reads the registry. Systems other than Linux and Windows detect nothing.
   */
  suspend fun detect(): List<LocalFeedItem> = if (OS.isWindows) withContext(Dispatchers.IO) { detectVisualStudio() }
  else if (!OS.isLinux) emptyList() else withContext(Dispatchers.IO) {
    // Items with no package command could never match an Exec line, so they are left out.
    val feedItems = remoteApplications.remoteFeed.value.items.filter { it.`package`.command.isNotEmpty() }
    val found = mutableMapOf<String, LocalFeedItem>()
    // Only the program of the Exec line counts: a quoted first word or else the first word, and
    // only if that file exists. For example, Exec="/opt/idea/bin/idea.sh" %f gives
    // /opt/idea/bin/idea.sh.
    DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(
      DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()
    ) { _, entry ->
      val command = entry["Exec"]?.let { Regex("^\"([^\"]+)\"|^(\\S+)").find(it) }
        ?.groupValues
        ?.drop(1)
        ?.firstOrNull { it.isNotEmpty() }
        ?.takeIf { File(it).isFile }
        ?: return@walkDesktopEntriesLocations
      // Matching is on whole path components. Command "bin/idea.sh" matches
      // "/opt/idea/bin/idea.sh", giving install dir "/opt/idea", but not "/opt/mybin/idea.sh".
      val candidates = feedItems.filter { command.endsWith("/" + it.`package`.command) }
      val installDir = candidates.firstOrNull()?.let { command.removeSuffix("/" + it.`package`.command) }
        ?: return@walkDesktopEntriesLocations
      // A build.txt of "IU-123.45" gives "123.45". Text without a dash is kept whole.
      val build = File(installDir, "build.txt").takeIf { it.isFile }?.readText()?.trim()?.substringAfter('-')
      // Prefers the item of that exact build. Otherwise it takes the newest candidate with the
      // installed build put in, or that candidate as is when there is no build.txt.
      val feedItem = candidates.find { it.build == build }
        ?: candidates.maxBy { Version(it.build) }.let { if (build == null) it else it.copy(build = build) }
      // Keyed by install dir, so several entries for one install give one item, and the last one
      // seen wins.
      found[installDir] = LocalFeedItem(feedItem, LocalChannel("detected", installDir), installDir, isDetected = true)
    }
    found.values.toList()
  }

  /**
   * Each Visual Studio version that has run for this user keeps `<version>_Config` beside its
   * `<version>` key, with `InstallDir` naming the folder of `devenv.exe`. The item's type is
   * `VisualStudio<version>`, the name [VisualStudioProjectSource] looks for.
   */
  private fun detectVisualStudio(): List<LocalFeedItem> {
    val baseKey = """SOFTWARE\Microsoft\VisualStudio"""
    return listRegKeys(RegistryHive.RegistryHive_HKCU, baseKey)
      .filter { it.endsWith("_Config") }
      .mapNotNull { configKey ->
        val key = "$baseKey\\$configKey"
        // Versions with no InstallDir value, or whose folder holds no devenv.exe, are skipped.
        if ("InstallDir" !in listRegValues(RegistryHive.RegistryHive_HKCU, key)) return@mapNotNull null
        val installDir = readRegValue(RegistryHive.RegistryHive_HKCU, key, "InstallDir").trimEnd('\\')
        if (!File(installDir, "devenv.exe").isFile) return@mapNotNull null
        val version = configKey.removeSuffix("_Config")
        val feedItem = RemoteFeedItem(applicationType = "VisualStudio$version", name = "Visual Studio",
          version = version, build = version,
          `package` = ApplicationPackage(command = "devenv.exe"))
        LocalFeedItem(feedItem, LocalChannel("detected", installDir), installDir, isDetected = true)
      }
  }
}
