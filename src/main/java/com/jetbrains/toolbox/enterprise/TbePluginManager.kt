/*
 * Installs the plugins that an enterprise settings response marks as auto-installed into an
 * IntelliJ-based tool, and syncs that response's disabled-plugin lists into the IDE's
 * disabled_plugins.txt. For each plugin that needs work, the install path builds a download URL
 * from the server URL in the machine config, downloads a zip with the token, and unpacks it into
 * the download directory. It then moves the zip's single top-level folder into the plugins
 * directory and records it in channel settings. Channel settings are the shared state:
 * installed-plugin records with their folder names, and the last disabled and not-disabled id
 * lists. The disabled-plugins sync reads those lists before overwriting them, so it can work out
 * what changed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.configPath
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.DisabledPluginOptions
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.PluginInstallData
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.Tool
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.isEmptyDirectory
import com.jetbrains.toolbox.util.FileUtil
import com.jetbrains.toolbox.div
import java.io.File
import java.util.UUID
import kotlin.io.readLines
import kotlin.io.writeText
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class TbePluginManager(
  private val downloadManager: DownloadManager,
  private val channelSettingsManager: ChannelSettingsManager,
  private val progressManager: ProgressManager,
) {
  /**
   * Returns quietly when nothing is required. A plugin is picked when it has no record, when force
   * update is on, or when its recorded folder is missing or empty. A failure inside one plugin is
   * logged and does not stop the loop.
   */
  suspend fun updateRequiredEnterprisePlugins(
    options: Tool?,
    item: LocalFeedItem,
    progress: ActionProgress,
    config: TbeMachineConfig,
    isPluginForceUpdateEnabled: Boolean,
    enterpriseToken: suspend () -> String,
  ) {
    val requiredToolboxPlugins = options?.enabledPlugins?.autoInstalledPlugins

    // A null options object, a null enabledPlugins or an empty list all return here, before the
    // settings are loaded.
    if (requiredToolboxPlugins.isNullOrEmpty()) return

    val currentSettings = channelSettingsManager.loadChannelSettings(item)
    val currentInstalledPlugins = currentSettings?.enterpriseInstalledPlugins
    // This runs outside the per-plugin try, so an IDE that is not IntelliJ-based, or a blank
    // plugins path, throws to the caller.
    val pluginsPath = item.resolvePluginsPath()

    val pluginsToInstall = requiredToolboxPlugins
      .filter {
        // Records are matched by pluginId; if there are duplicates, the first one is used.
        val foundPluginInfo = currentInstalledPlugins?.firstOrNull { installedPlugin ->
          installedPlugin.pluginId == it.pluginId
        }

        when {
          // Example: a record exists, force update is off and the folder holds files, so the
          // plugin is skipped; the same case with an empty folder is reinstalled. With force
          // update on, every required plugin passes the filter.
          foundPluginInfo != null && !isPluginForceUpdateEnabled -> {
            val expectedFolder = pluginsPath / foundPluginInfo.unpackedPluginFolderName
            !expectedFolder.exists() || expectedFolder.isEmptyDirectory()
          }
          else -> {
            true
          }
        }
      }

    // The total is the number of picked plugins, and each one advances progress by one; a plugin
    // whose install threw leaves the bar short of the total.
    progress.reset(ActionProgress.ProgressType.NORMAL, pluginsToInstall.size, i18n.tr("Installing required plugins"), false)

    for (requiredPlugin in pluginsToInstall) {
      try {
        // The hidden per-plugin progress is closed by use even when the install throws.
        progressManager.createProgress(item.feedItem.build,
                                       ActionProgress.ProgressType.HIDDEN).use { progressHolder ->
          installRequiredPlugin(progressHolder, config, item, enterpriseToken, requiredPlugin)
        }
        // This also runs when installRequiredPlugin returned early after logging, because those
        // paths return instead of throwing.
        progress.advance(1)
      } catch (e: Exception) {
        Logger.warn(e, "Failed to process plugin $requiredPlugin for $item. ${e.message}")
      }
    }
  }

  /**
   * Settings are reloaded here to find the old record's folder name. Each early return (bad URL,
   * failed download, wrong archive layout) leaves the plugins directory and the settings
   * untouched.
   */
  private suspend fun installRequiredPlugin(
    progress: ActionProgress,
    tbeMachineConfig: TbeMachineConfig,
    localFeedItem: LocalFeedItem,
    enterpriseToken: suspend () -> String,
    requiredPlugin: PluginInstallData,
  ) {
    val currentSettings = channelSettingsManager.loadChannelSettings(localFeedItem)
    val foundPluginInfo = currentSettings?.enterpriseInstalledPlugins?.firstOrNull { installedPlugin ->
      installedPlugin.pluginId == requiredPlugin.pluginId
    }

    val pluginsPath = localFeedItem.resolvePluginsPath()
    progress.update(i18n.tr("Installing required plugins"))
    val pluginDownloadUrl = getPluginDownloadUrl(tbeMachineConfig, requiredPlugin, localFeedItem) ?: return
    val downloadedPluginFileUnpacked = downloadAndExtractPlugin(pluginDownloadUrl, requiredPlugin, progress, enterpriseToken) ?: return
    val downloadedPluginFolder = getPluginFolder(downloadedPluginFileUnpacked) ?: return
    // The destination is named after the archive's top folder, which may differ from the folder
    // recorded for the previous install.
    val pluginsFolder = pluginsPath / downloadedPluginFolder.name

    try {
      // Both the new destination and the previously recorded folder are deleted, so a renamed
      // plugin folder does not leave the old copy next to the new one.
      FileUtil.delete(pluginsFolder)

      foundPluginInfo?.let {
        FileUtil.delete(pluginsPath / it.unpackedPluginFolderName)
      }

      FileUtil.mkdirs(pluginsFolder.parentFile)

      // File.renameTo can fail, for example across file systems; the copy is the fallback in that
      // case.
      if (!downloadedPluginFolder.renameTo(pluginsFolder)) {
        FileUtil.copy(downloadedPluginFolder, pluginsFolder)
      }
    } catch (t: Exception) {
      // The settings record is not updated on this path, so a later run picks the plugin again if
      // its folder is missing or empty, or if it has no record.
      Logger.warn(t, "Failed to install Enterprise plugin from $pluginsPath to $pluginsFolder. ${t.message}")
      return
    } finally {
      // The unpacked temp directory is removed on every outcome; after a successful rename, the
      // plugin folder is no longer inside it.
      FileUtil.delete(downloadedPluginFileUnpacked)
    }

    Logger.info("Toolbox Enterprise plugin installed in ${pluginsPath.absolutePath}")

    // Any earlier record with the same id is replaced, so this write leaves one record per
    // pluginId.
    channelSettingsManager.updateSettings(localFeedItem.channel) { channelSettings ->
      channelSettings.enterpriseInstalledPlugins = channelSettings.enterpriseInstalledPlugins
        .filter { it.pluginId != requiredPlugin.pluginId }
        .plus(EnterpriseInstalledPlugin(requiredPlugin.url, requiredPlugin.pluginId, downloadedPluginFolder.name))
    }
  }

  /**
   * Returns the unpacked directory, which the caller then owns, or null. Random UUID names keep
   * temp files from different downloads apart. A token failure is logged and returns null before
   * any download starts.
   */
  private suspend fun downloadAndExtractPlugin(
    pluginUrl: HttpUrl,
    requiredPlugin: PluginInstallData,
    progress: ActionProgress,
    enterpriseToken: suspend () -> String,
  ): File? {
    val uuid = UUID.randomUUID()
    val downloadDirectory = downloadManager.getDownloadDirectory()
    val downloadedPluginFile = downloadDirectory / "$uuid.zip"
    val downloadedPluginFileUnpacked = downloadDirectory / "$uuid-unpacked"
    val enterpriseAuthorizationToken = try {
      enterpriseToken()
    } catch (e: Exception) {
      Logger.warn(e, "Failed to get Toolbox Enterprise token to download a plugin ${requiredPlugin.pluginId}. ${e.message}")
      return null
    }

    Logger.debug("Downloading $requiredPlugin from $pluginUrl")
    val downloadResult = downloadManager.getFileDownloader()
      .getFile(pluginUrl.toString(), downloadedPluginFile, -1, progress, enterpriseAuthorizationToken)

    when (downloadResult) {
      is DownloadResult.Downloaded -> Logger.info("Toolbox Enterprise plugin ${requiredPlugin.pluginId} is downloaded")
      is DownloadResult.NotConnected -> Logger.error("Toolbox Enterprise plugin ${requiredPlugin.pluginId} download failed, not connected: ${downloadResult.error}")
      is DownloadResult.Failed -> Logger.error("Toolbox Enterprise plugin ${requiredPlugin.pluginId} download failed: ${downloadResult.error}")
      is DownloadResult.NotModified -> Logger.info("Toolbox Enterprise plugin ${requiredPlugin.pluginId} not modified")
      DownloadResult.Cancelled -> Logger.warn("Toolbox Enterprise plugin ${requiredPlugin.pluginId} download cancelled")
    }

    // Every result other than Downloaded, NotModified included, ends here with null, and the zip
    // file is removed.
    if (downloadResult !is DownloadResult.Downloaded) {
      FileUtil.delete(downloadedPluginFile)
      return null
    }

    return try {
      // The zip is always deleted in finally. The unpacked directory is deleted only when
      // extraction fails.
      ApplicationPackageExtractor.extractZip(downloadedPluginFile, downloadedPluginFileUnpacked)
      downloadedPluginFileUnpacked
    } catch (e: Exception) {
      Logger.warn("Failed to unpack plugin $requiredPlugin to $downloadedPluginFileUnpacked")
      FileUtil.delete(downloadedPluginFileUnpacked)
      null
    } finally {
      FileUtil.delete(downloadedPluginFile)
    }
  }

  /**
   * Resolves the plugin's url against the server URL through HttpUrl.newBuilder(String), which
   * returns null if it cannot resolve the link. Example: productCode AB and build 1.2 give
   * product=AB, version=AB-1.2 and build=1.2.
   */
  private fun getPluginDownloadUrl(
    tbeMachineConfig: TbeMachineConfig,
    requiredPlugin: PluginInstallData,
    localFeedItem: LocalFeedItem,
  ): HttpUrl? {
    val parsedTbeServerUrl = tbeMachineConfig.tbeServerUrl.toHttpUrlOrNull()
    if (parsedTbeServerUrl == null) {
      Logger.warn("Failed to parse Toolbox Enterprise URL: ${tbeMachineConfig.tbeServerUrl}")
      return null
    }

    val url = parsedTbeServerUrl.newBuilder(requiredPlugin.url)
    if (url == null) {
      Logger.warn("Failed to parse or resolve plugin installation URL: $requiredPlugin")
      return null
    }

    val build = localFeedItem.feedItem.build
    val intelliJPlatform = localFeedItem.feedItem.intelliJPlatform
    // An item without IntelliJ platform info returns null here without logging.
    val productCode = intelliJPlatform?.productCode ?: return null

    return url
      .addEnterpriseSettingsRequest()
      .addQueryParameter("product", productCode)
      .addQueryParameter("version", "$productCode-$build")
      .addQueryParameter("appType", localFeedItem.applicationType)
      .addQueryParameter("build", build)
      .build()
  }

  /**
   * The extracted archive must hold exactly one top-level entry, and that entry must be a
   * directory. A null from listFiles is treated as an empty directory, so it also returns null.
   */
  private fun getPluginFolder(downloadedPluginFileUnpacked: File): File? {
    val pluginFiles = downloadedPluginFileUnpacked.listFiles()?.toList() ?: emptyList()
    val downloadedPluginFolder = pluginFiles.singleOrNull()
    if (downloadedPluginFolder == null || !downloadedPluginFolder.isDirectory) {
      Logger.warn("Unpacked plugin contains incorrect number of file: $pluginFiles")
      return null
    }
    return downloadedPluginFolder;
  }

  /**
   * A non-blank idea.plugins.path system property in the channel's VM options overrides the
   * platform's default plugins directory. The method throws IllegalStateException if the item is
   * not IntelliJ-based or if the resolved path is blank.
   */
  private fun LocalFeedItem.resolvePluginsPath(): File {
    val intellij = feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: $this")
    val channelVmOptions = IntelliJSettings.getChannelVmOptions(this)
    val pluginDirFile = channelVmOptions.getSystemProperty("idea.plugins.path")
                          ?.takeIf { it.isNotBlank() }
                          ?.let(::File)
                        ?: intellij.defaultPluginsDirectory
    check(pluginDirFile.path.isNotBlank()) { "Failed to resolve plugins directory for $this" }
    return pluginDirFile
  }

  /**
   * Acts only on ids that changed since the last stored state, so user edits to unchanged ids are
   * kept. Example: last disabled {a,b}, new disabled {b,c}, and the file holds x and a. Then a is
   * removed and c is appended, and the file becomes x, c. Ids newly listed as not-disabled are
   * removed from the file if present.
   */
  suspend fun updateEnterpriseDisabledPluginsIfRequired(
    item: LocalFeedItem,
    options: Tool?,
  ) {
    val customDisabledPlugins = options?.disabledPlugins
    if (customDisabledPlugins == null) {
      Logger.debug("No custom disabled plugins for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
      return
    }

    val lastEnterpriseDisabledPluginIds = channelSettingsManager
      .loadChannelSettings(item)
      ?.enterpriseDisabledPluginIds
      ?.toSet()
      ?: emptySet()

    val newDisabledPluginIdsToWrite = customDisabledPlugins.disabledPluginIds.toSet()

    val lastEnterpriseNotDisabledPluginIds = channelSettingsManager
      .loadChannelSettings(item)
      ?.enterpriseNotDisabledPluginIds
      ?.toSet()
      ?: emptySet()

    val newNotDisabledPluginIdsToWrite = customDisabledPlugins.notDisabledPluginIds

    // Without a config path, this returns before the state is stored, so the next call still
    // compares against the old lists.
    val configPath = item.configPath ?: return
    val currentDisabledPluginsFile = configPath / "disabled_plugins.txt"
    // A missing or unreadable file counts as an empty list.
    val currentDisabledPluginsInIDE = runCatching {
      currentDisabledPluginsFile.readLines().map { it.trim() }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

    // The stored state is updated before the file is written, so the next run compares against
    // these new lists even if the write below throws.
    writeEnterpriseDisabledPluginsState(item, customDisabledPlugins)

    val notDisabledPlugins = newNotDisabledPluginIdsToWrite - lastEnterpriseNotDisabledPluginIds
    val disabledPluginsToRemove = lastEnterpriseDisabledPluginIds - newDisabledPluginIdsToWrite

    val pluginIdsToRemoveFromTheFile = (notDisabledPlugins + disabledPluginsToRemove).filter {
      currentDisabledPluginsInIDE.contains(it) // do not update the file it's not needed
    }.toSet()

    val pluginIdsToIncludeToTheFile = (newDisabledPluginIdsToWrite - lastEnterpriseDisabledPluginIds)
      .filter {
        !pluginIdsToRemoveFromTheFile.contains(it) && !currentDisabledPluginsInIDE.contains(it) // do not update the file it's not needed
      }

    // If nothing changed, the file is left as it is.
    if (pluginIdsToIncludeToTheFile.isEmpty() && pluginIdsToRemoveFromTheFile.isEmpty()) return

    // Subtracting a set from a list removes every copy of each id and keeps the remaining order;
    // new ids are appended at the end.
    val newDisabledPluginsToWrite = (currentDisabledPluginsInIDE - pluginIdsToRemoveFromTheFile) + pluginIdsToIncludeToTheFile
    // A mkdirs failure is ignored here; writeText then throws if the directory still does not
    // exist.
    runCatching {
      currentDisabledPluginsFile.parentFile.mkdirs()
    }
    currentDisabledPluginsFile.writeText(newDisabledPluginsToWrite.joinToString("\n"))
  }

  suspend fun writeEnterpriseDisabledPluginsState(
    item: LocalFeedItem,
    disabledPluginOptions: DisabledPluginOptions,
  ) {
    // Both lists are overwritten in full with the response's values.
    channelSettingsManager.updateSettings(item.channel) { channelSettings ->
      channelSettings.enterpriseDisabledPluginIds = disabledPluginOptions.disabledPluginIds
      channelSettings.enterpriseNotDisabledPluginIds = disabledPluginOptions.notDisabledPluginIds
    }
  }
}
