/*
 * Keeps freedesktop .desktop launcher files in sync with installed applications on Linux, one file
 * per item under the applications directory. Install, change and refresh events all go through
 * updateDesktopEntry, which picks the file path, writes the icon, builds the entry's key/value map
 * and hands it to writeDesktopFile. Uninstall deletes the file. writeDesktopFile merges the new
 * keys with what is already on disk, rewrites only when something differs, and then starts the
 * icon cache and desktop database refresh tools without waiting for them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class OSLinksLinux(private val applicationsPath: String, channelSettings: ChannelSettingsManagerBase) :
  OSLinks(channelSettings) {

  override val name = "OSLinks"

  /**
   * The directory is created once, at construction. Throwables from mkdir are logged and
   * construction continues.
   */
  init {
    val apps = File(applicationsPath)
    if (!apps.exists()) {
      try {
        apps.mkdir()
      } catch (t: Throwable) {
        Logger.error(t)
      }
    }
  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    // Items without a command never get an entry (updateDesktopEntry returns early), so there is
    // nothing to delete.
    if (item.feedItem.`package`.command.isEmpty()) return
    val desktopFilePath = retrieveItemHelperPath(item)
    val file = File(desktopFilePath)
    if (file.exists()) {
      if (!file.delete()) {
        errorResult("Failed to remove desktop file $desktopFilePath.")
      }
      // Caches are refreshed only when a file existed, even if the delete failed.
      updateIconCache()
    }
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    updateDesktopEntry(item)
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // The channel id becomes the file name suffix: "ch-0" gives "", "ch-2" gives "-2", and "beta"
    // stays "beta". So class "jetbrains-idea" on "ch-2" yields "jetbrains-idea-2.desktop".
    val channelPostfix = when {
      item.channelId == "ch-0" -> ""
      item.channelId.startsWith("ch") -> item.channelId.substring(2)
      else -> item.channelId
    }
    val platform = item.feedItem.intelliJPlatform
    // The file name falls back to baseName, while the entry's StartupWMClass value falls back to
    // "jetbrains-ide".
    val startupWMClass = platform?.startupWMClass ?: baseName
    val filename = "${startupWMClass}${channelPostfix}.desktop"

    return File(applicationsPath, filename).absolutePath
  }

  /**
   * Looks through the known desktop entry locations for other desktop files
   * that use the same StartupWMClass.
   */
  private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
    DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(
      DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()
    ) { file: File, entry: Map<String, String> ->
      if (file.absolutePath != desktopFilePath && entry["StartupWMClass"] == startUpWMClass) {
        Logger.warn("Desktop file ${file.absolutePath} uses the same StartupWMClass $startUpWMClass")
      }
    }
  }

  private suspend fun updateDesktopEntry(item: LocalFeedItem) {
    val feedItem = item.feedItem
    val command = feedItem.`package`.command.takeUnless(String::isEmpty) ?: return
    val desktopFilePath = storeItemHelperPath(item)

    // Removes an icon left in the install directory. Icons are now written to the channel
    // directory.
    val oldIcon = File(item.installDir, ".icon.svg")
    if (oldIcon.exists()) {
      oldIcon.delete()
    }

    val iconFile = writeIconIfNecessary(feedItem, item.channel.channelDirectory)
    val commandFullPath = getPathUnderRootDirectory(File(item.installDir), command)
    // A custom name wins. Otherwise non-default channels get the quality appended, e.g. "Name
    // EAP".
    var name = getCustomName(item)
    if (name.isEmpty()) {
      name = item.feedItem.presentableFullName
      if (item.channelId != "ch-0") {
        name += " ${feedItem.quality.name}"
      }
    }

    val startupWMClass = feedItem.intelliJPlatform?.startupWMClass
      ?: "jetbrains-ide"
    checkConflictingDesktopFiles(desktopFilePath, startupWMClass)

    val updatedDotDesktop = mutableMapOf(
      "Name" to name,
      "Icon" to iconFile.absolutePath,
      "StartupWMClass" to startupWMClass,
      "Comment" to feedItem.presentableDescription,
      "Exec" to "\"${commandFullPath.absolutePath}\" %u",
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development;IDE;",
      "Terminal" to "false"
    )

    val osLinksPostfixes = feedItem.`package`.osLinksPostfixes
    if (osLinksPostfixes != null) {
      // putAll lets feed-supplied keys override the defaults above. A non-primitive JSON value
      // makes jsonPrimitive throw.
      updatedDotDesktop.putAll(osLinksPostfixes.asSequence().map { it.key to it.value.jsonPrimitive.content })
    }

    writeDesktopFile(desktopFilePath, updatedDotDesktop)
  }

  companion object {
    fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
      val feedIcon = DataUrl.fromString(feedItem.iconUrl)

      // With an unparseable URL an empty ".icon" file is written on every call and returned.
      if (feedIcon == null) {
        Logger.warn("Failed to parse the icon URL for $feedItem")
        return File(directory, ".icon").apply {
          this.writeBytes(ByteArray(0))
        }
      }
      val mediaType = feedIcon.mediaType
      val extension = when {
        mediaType == "image/svg+xml" -> ".svg"
        mediaType == "image/png" -> ".png"
        else -> ""
      }
      val iconFile = File(directory, ".icon$extension")
      val fileIconData = iconFile.takeIf { it.exists() }?.readBytes()
      val feedIconData = feedIcon.rawData()
      // Bytes are rewritten only when they differ, so an unchanged icon keeps its file untouched.
      if (fileIconData == null || !fileIconData.contentEquals(feedIconData)) {
        iconFile.writeBytes(feedIconData)
      }
      return iconFile
    }

    fun writeDesktopFile(
      path: String,
      updatedDotDesktop: Map<String, String>,
      customizableFields: Map<String, String> = mapOf()
    ) {
      val desktopFile = File(path)
      var needRewrite = !desktopFile.exists()
      val customizedSettingsFields = mutableMapOf<String, String>()
      val updatedDotDesktopCopy = updatedDotDesktop.toMutableMap()
      val customizableFieldsCopy = customizableFields.toMutableMap()
      // Keys in the file that this code does not manage are kept as user customizations. They also
      // cancel the matching default in customizableFields. A managed key with a different value
      // forces a rewrite.
      if (desktopFile.exists()) {
        val desktopFileParsed = parseDesktopFile(desktopFile)
        for (key in desktopFileParsed.keys) {
          val value = desktopFileParsed[key]
          if (value != null) {
            if (updatedDotDesktopCopy.containsKey(key)) {
              needRewrite = needRewrite || value != updatedDotDesktopCopy[key]
            } else {
              customizableFieldsCopy.remove(key)
              customizedSettingsFields[key] = value
            }
          } else {
            // A parsed key with no value always forces a rewrite.
            needRewrite = true
          }
        }
        // A managed key missing from the file also forces a rewrite.
        if (!needRewrite) {
          needRewrite =
            updatedDotDesktop.keys.any { !desktopFileParsed.keys.contains(it) }
        }
      }
      // Leftover customizable defaults trigger a write even when the managed keys already match.
      if (needRewrite || customizableFieldsCopy.isNotEmpty()) {
        var desktopEntry = "[Desktop Entry]"
        // Output order is managed keys, then preserved user keys, then the remaining defaults.
        updatedDotDesktopCopy.putAll(customizedSettingsFields)
        updatedDotDesktopCopy.putAll(customizableFieldsCopy)
        for (key in updatedDotDesktopCopy.keys) {
          desktopEntry += "\n${key}=${updatedDotDesktopCopy[key]}"
        }
        desktopFile.parentFile.mkdirs()
        desktopFile.writeText(desktopEntry)

        // The file is readable by everyone, and writable and executable only by its owner.
        desktopFile.setReadable(true, false)
        desktopFile.setWritable(true, true)
        desktopFile.setExecutable(true, true)
        updateIconCache()
      }
    }

    /**
     * Both tools are started without waiting for them. A missing tool is only logged at debug
     * level.
     */
    fun updateIconCache() {
      val uic = StandardPaths.findExecutable("update-icon-caches")
      if (uic != null) {
        Processes.forkProcessNoWait(uic, listOf("-f"))
      } else {
        Logger.debug("update-icon-caches not found")
      }
      val udd = StandardPaths.findExecutable("update-desktop-database")
      if (udd != null) {
        Processes.forkProcessNoWait(udd, listOf(StandardPaths.applicationsLocationFile.absolutePath))
      } else {
        Logger.debug("update-desktop-database not found")
      }
    }

    /**
     * Returns the absolute path of toolbox.svg under the app's local data location.
     */
    fun getIconFilename(): String = (File(StandardPaths.getAppLocalDataLocation()) / "toolbox.svg").absolutePath

  }
}
