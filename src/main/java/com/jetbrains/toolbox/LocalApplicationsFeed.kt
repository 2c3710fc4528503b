/*
 * Scans the install root for builds this app installed and holds them as a flow. update walks tool
 * folders, their ch- channel folders and each build folder, reading the item file where one
 * exists; add writes that file and upserts the list, remove drops an item. The root follows the
 * settings on every read, and the root last scanned is kept so a settings change rescans only when
 * the root moved.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.util.getAndUpdateInPlace
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * A set install location wins; otherwise apps under the app's local data folder.
 */
fun SelfSettings.getApplicationInstallDirectory(): File =
  installLocation?.let(::File) ?: (StandardPaths.getAppLocalDataLocationFile() / "apps")

/**
 * The builds installed by this app: `<install dir>/<tool>/<channel>/<build>/`, each marked by the
 * item file written when it was installed.
 */
class LocalApplicationsFeed(
  private val settingsManager: SettingsManager,
  private val uiGlobalState: UIGlobalState,
  private val notifications: Notifications,
) {
  private val mutableItems = MutableStateFlow(emptyList<LocalFeedItem>())
  val items: StateFlow<List<LocalFeedItem>> = mutableItems
  private var scannedRoot: File? = null

  val root: File get() = settingsManager.settings.value.getApplicationInstallDirectory()

  suspend fun update() = withContext(Dispatchers.IO) {
    // Recorded before listing, so onSettingsChange compares against the folder actually scanned.
    val root = root.also { scannedRoot = it }
    // listFiles gives null for a missing or unreadable folder, which orEmpty turns into no items;
    // folders without the ch- prefix are skipped.
    mutableItems.value = root.listFiles().orEmpty().flatMap { tool ->
      tool.listFiles { it: File -> it.name.startsWith("ch-") }.orEmpty().flatMap { channel ->
        channel.listFiles().orEmpty().mapNotNull { build ->
          (build / ITEM_FILE).takeIf { it.isFile }?.let { read(it, channel) }
        }
      }
    }
  }

  private fun read(file: File, channel: File) = try {
    settingsJson.decodeFromString(LocalFeedItem.serializer(), file.readText())
      .copy(channel = LocalChannel(channel.name, channel.path), installDir = file.parent, applicationDir = file.parent)
  } catch (e: Exception) {
    Logger.error(e, "Failed to read $file")
    // A broken item file drops only that build and tells the user; the scan goes on.
    uiGlobalState.post(
      UIEvent.InAppNotification("${file.parent} could not be read; it is left out of the installed tools")
    )
    null
  }

  /** A new, empty channel directory for [applicationType]. */
  fun createChannel(applicationType: String): LocalChannel {
    // Takes the lowest unused number: with ch-0 and ch-1 present it gives ch-2, and a missing ch-0
    // is reused.
    val dir = generateSequence(0) { it + 1 }.map { root / applicationType / "ch-$it" }.first { !it.exists() }
    dir.mkdirs()
    return LocalChannel(dir.name, dir.path)
  }

  fun add(item: LocalFeedItem) {
    writeJsonFile(File(item.installDir) / ITEM_FILE, LocalFeedItem.serializer(), item)
    mutableItems.getAndUpdateInPlace({ item }) { it.installDir == item.installDir }
  }

  // Removes by data-class equality, so every field must match.
  fun remove(item: LocalFeedItem) = mutableItems.update { it - item }

  suspend fun onSettingsChange(settingsManager: SettingsManager, locals: LocalApplications) {
    // Other settings changes do nothing here.
    if (settingsManager.settings.value.getApplicationInstallDirectory() != scannedRoot) {
      locals.updateLocalFeed()
      notifications.showInfoMessage("Tools are now read from $root")
    }
  }

  companion object {
    const val ITEM_FILE = ".toolbox-item.json"
  }
}
