package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Where IntelliJ-based tools keep their recent-projects files and what those files hold. A tool's
 * config folder is named by its feed item's data directory name, such as "IntelliJIdea2024.1".
 */
object IntellijProjectSourceHelper {
  private val home: String get() = System.getProperty("user.home")
  private val version = Regex("\\d+(\\.\\d+)*")

  /** Android Studio keeps its folders under Google, the others under JetBrains. */
  private fun configRoots(): List<File> {
    val base = when {
      // Without APPDATA, the usual Roaming folder under the home folder is used.
      OS.isWindows -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming")
      OS.isMac -> File(home) / "Library" / "Application Support"
      else -> System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }?.let(::File) ?: (File(home) / ".config")
    }
    return listOf(base / "JetBrains", base / "Google")
  }

  private fun feedItems(localItems: List<LocalFeedItem>, remoteFeed: List<ApplicationManagerModelRemoteEntry>) =
    localItems.map { it.feedItem } + remoteFeed.flatMap { it.remoteItems }

  fun mergeWith(target: MutableMap<String, Set<String>>, add: Map<String, Set<String>>) {
    // Sets are joined per type and never replaced.
    add.forEach { (type, dirs) -> target[type] = target[type].orEmpty() + dirs }
  }

  /**
   * The config folders of every build of each tool that the feed and the installs name; before 2020.1 it was
   * `~/.<name>/config`.
   */
  fun getDefaultConfigDirs(
    localItems: List<LocalFeedItem>,
    remoteFeed: List<ApplicationManagerModelRemoteEntry>
  ): Map<String, Set<String>> =
    feedItems(localItems, remoteFeed).groupBy { it.applicationType }.mapValues { (_, items) ->
      items.mapNotNull { it.intelliJPlatform?.dataDirectoryName?.takeIf(String::isNotBlank) }
        .flatMapTo(linkedSetOf()) { name ->
          (configRoots().map { it / name } + (File(home) / ".$name" / "config")).map { it.absolutePath }
        }
    }

  /**
   * Recent-projects files in config folders of other versions of a tool than the feed names (the
   * name with another version number), and under the `idea.config.path` an install's `bin/idea.properties` sets.
   */
  fun getGuessedConfigDirs(localItems: List<LocalFeedItem>, remoteFeed: List<ApplicationManagerModelRemoteEntry>,
                           @Suppress("UNUSED_PARAMETER") osIntegrationManager: OSIntegrationManager
  ): Map<String, Set<String>> {
    val items = feedItems(localItems, remoteFeed)
    // Folders the feed names exactly are left out here.
    val known = items.mapNotNullTo(hashSetOf()) { it.intelliJPlatform?.dataDirectoryName }
    val result = mutableMapOf<String, Set<String>>()
    for (item in items) {
      val data = item.intelliJPlatform ?: continue
      // Trailing digits and dots are stripped, so "IntelliJIdea2024.1" gives "IntelliJIdea".
      val product = data.dataDirectoryName.trimEnd { it.isDigit() || it == '.' }
      // A name made only of a version would match every folder, so it is skipped.
      if (product.isEmpty()) continue
      // A folder counts only when the rest of its name is a version. "IntelliJIdea2023.3" matches,
      // while "IntelliJIdeaCE2023.3" does not. An unreadable root adds nothing.
      val dirs = configRoots().flatMap { root ->
        root.listFiles { f ->
          f.isDirectory && f.name !in known && f.name.startsWith(product) &&
            version.matches(f.name.removePrefix(product))
        }.orEmpty().toList()
      }
      // There is one recent-projects file per configuration of the platform, under each folder's
      // options directory.
      val files = dirs.flatMap { dir -> data.configurations.map { dir / "options" / it.recentProjectsFilename } }
      mergeWith(result, mapOf(item.applicationType to files.mapTo(linkedSetOf()) { it.absolutePath }))
    }
    for (local in localItems) {
      val data = local.feedItem.intelliJPlatform ?: continue
      val properties = File(local.applicationDir) / "bin" / "idea.properties"
      if (!properties.isFile) continue
      // Only installs whose bin/idea.properties sets idea.config.path add to the result.
      val configPath = properties.reader().use { Properties().apply { load(it) } }.getProperty("idea.config.path")
        ?: continue
      // Only the ${user.home} placeholder is expanded; other placeholders stay literal.
      val dir = File(configPath.replace("\${user.home}", home))
      mergeWith(result, mapOf(local.applicationType to data.configurations.mapTo(linkedSetOf()) {
        (dir / "options" / it.recentProjectsFilename).absolutePath
      }))
    }
    return result
  }

  /**
   * Any other type throws IllegalArgumentException.
   */
  fun getRemoteFeedItem(item: Any?): RemoteFeedItem = when (item) {
    is LocalFeedItem -> item.feedItem
    is RemoteFeedItem -> item
    else -> throw IllegalArgumentException("Not a feed item: $item")
  }

  fun getOpenItem(item: Any?, customName: String): OpenItem = when (item) {
    is LocalFeedItem -> OpenItem.fromFeedItem(item, customName)
    is RemoteFeedItem -> OpenItem.fromFeedItem(item, customName)
    else -> throw IllegalArgumentException("Not a feed item: $item")
  }

  /** Under a data location the user moved the IDE to, its config is in `config`. */
  fun getConfigUserLocationPath(config: IntelliJConfiguration, dataLocation: String): String =
    (File(dataLocation) / "config" / "options" / config.recentProjectsFilename).absolutePath

  /**
   * The projects of a recent-projects file that still exist, each dated by when it was last opened
   * or activated. The list of the oldest format has no times: the file's time less the position.
   */
  fun detectProjectsFromFile(@Suppress("UNUSED_PARAMETER") config: IntelliJConfiguration, file: File): List<Project> {
    // Only the first component whose name ends in ProjectsManager is read, and a file without one
    // gives no projects. Malformed XML throws.
    val component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
      .elements("component").firstOrNull { it.getAttribute("name").endsWith("ProjectsManager") } ?: return emptyList()
    // Keys are paths in file order. additionalInfo overwrites a path, while recentPaths only fills
    // paths not yet seen.
    val opened = linkedMapOf<String, Long>()
    // Only options directly under the component are read, because nested ones belong to entries.
    for (
      option in component.elements("option").filter { it.parentNode == component }
    ) when (option.getAttribute("name")) {
      "additionalInfo" -> option.elements("entry").forEachIndexed { index, entry ->
        opened[entry.getAttribute("key")] = entry.elements("option")
          .filter {
            // The later of the open and activation times dates the project. Without either, the
            // file's time less the entry's index keeps the file's order.
            it.getAttribute("name") == "projectOpenTimestamp" || it.getAttribute("name") == "activationTimestamp"
          }
          .mapNotNull { it.getAttribute("value").toLongOrNull() }.maxOrNull() ?: (file.lastModified() - index)
      }
      "recentPaths" -> option.elements("option").forEachIndexed { index, path ->
        opened.putIfAbsent(path.getAttribute("value"), file.lastModified() - index)
      }
    }
    return opened.mapNotNull { (key, time) ->
      val path = File(key.replace("\$USER_HOME\$", home))
      // $USER_HOME$ is expanded first, and projects whose path no longer exists are dropped.
      if (!path.exists()) return@mapNotNull null
      // A project may be a single file, and then its folder holds .idea.
      val dir = if (path.isFile) path.parentFile else path
      // A non-blank .idea/.name wins; otherwise the file or folder name is used.
      val name = (dir / ".idea" / ".name").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }
        ?: if (path.isFile) path.nameWithoutExtension else path.name
      val fullPath = path.absolutePath
      // Paths under home show as "~/…". The separator check keeps /home/userx from matching
      // /home/user.
      val displayPath = if (fullPath.startsWith(home + File.separator)) "~" + fullPath.removePrefix(home) else fullPath
      Project(name, fullPath, displayPath, Instant.ofEpochMilli(time), ProjectType.Local,
        svgDataUrl(dir / ".idea" / "icon.svg"), svgDataUrl(dir / ".idea" / "icon_dark.svg"))
    }
  }

  /**
   * The result is an empty string when there is no icon file.
   */
  private fun svgDataUrl(file: File): String =
    if (file.isFile) "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(file.readBytes()) else ""

  private fun Element.elements(tag: String): List<Element> =
    getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
}
