package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * A launcher entry in the desktop per installed tool. The path written is kept in the channel settings, so
 * the entry is found again even after the naming rule or the channel changes.
 */
abstract class OSLinks(private val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {
  // Uninstalling deletes the channel directory, settings included, before onApplicationUninstalled.
  private val uninstalling = ConcurrentHashMap<LocalChannel, String>()

  protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    // Saved while the channel settings still exist, so retrieveItemHelperPath can find the entry
    // after they are deleted.
    uninstalling[item.channel] = retrieveItemHelperPath(item)
  }

  /**
   * First a path saved for an uninstall in progress, taken once, then the stored path, then the
   * current naming rule.
   */
  protected fun retrieveItemHelperPath(item: LocalFeedItem): String = uninstalling.remove(item.channel)
    ?: channelSettings.loadChannelSettings(item)?.helperPaths?.get(name)
    ?: getItemHelperPathImpl(item, baseName(item))

  /** Returns the path the entry is to be written to; an entry stored under another path is removed. */
  protected suspend fun storeItemHelperPath(item: LocalFeedItem): String {
    val path = getItemHelperPathImpl(item, baseName(item))
    val stored = channelSettings.loadChannelSettings(item)?.helperPaths?.get(name)
    // When the path changed, the old entry file is deleted and the new path stored. When it did
    // not, the settings are left untouched.
    if (stored != path) {
      stored?.let { File(it).delete() }
      channelSettings.updateSettings(item.channel) { it.helperPaths += name to path }
    }
    return path
  }

  protected fun getCustomName(item: LocalFeedItem): String =
    channelSettings.loadChannelSettings(item)?.customName.orEmpty()

  private fun baseName(item: LocalFeedItem) = "jetbrains-${item.applicationType}"
}
