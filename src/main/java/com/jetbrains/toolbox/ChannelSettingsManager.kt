package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Per-channel settings, read and changed by the handlers that take the manager as a base. */
abstract class ChannelSettingsManagerBase : ApplicationHandler() {
  abstract fun loadChannelSettings(channel: LocalChannel): ChannelSettings?
  abstract suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit)

  fun loadChannelSettings(item: LocalFeedItem) = loadChannelSettings(item.channel)
}

/** Keeps each channel's settings as `.settings.json` in the channel directory. */
class ChannelSettingsManager : ChannelSettingsManagerBase() {
  override val name = "ChannelSettings"
  private val lock = Mutex()

  private fun file(channel: LocalChannel) = channel.channelDirectory / ".settings.json"

  /**
   * Null when the channel has no settings file yet.
   */
  override fun loadChannelSettings(channel: LocalChannel): ChannelSettings? =
    file(channel).takeIf { it.exists() }?.let { readJsonFile(it, ChannelSettings.serializer(), ChannelSettings()) }

  /**
   * One mutex covers every channel, so concurrent read-modify-write cycles cannot lose each
   * other's changes. A missing file starts from the defaults.
   */
  override suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) = lock.withLock {
    val settings = loadChannelSettings(channel) ?: ChannelSettings()
    update(settings)
    writeJsonFile(file(channel), ChannelSettings.serializer(), settings)
  }
}
