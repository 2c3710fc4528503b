package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** The builds a channel was switched to, oldest first; the last one is active. */
class LocalChannelHistory(private val channel: LocalChannel) {
  private val file get() = channel.channelDirectory / ".history.json"
  /**
   * Read from disk on every access. A missing file is an empty history.
   */
  val builds: List<String> get() = readJsonFile(file, ListSerializer(String.serializer()), emptyList())

  /** The item of the last build switched to, else the newest one. */
  fun getActiveItem(items: List<LocalFeedItem>): LocalFeedItem =
    builds.asReversed().firstNotNullOfOrNull { build -> items.find { it.build == build } }
    ?: items.maxBy { Version(it.build) }

  /**
   * Moves build to the end: [a, b, c] with b gives [a, c, b].
   */
  fun setActive(build: String) = writeJsonFile(file, ListSerializer(String.serializer()), builds - build + build)

  fun remove(build: String) = writeJsonFile(file, ListSerializer(String.serializer()), builds - build)
}

interface LocalApplicationsHistoryHolder {
  fun getHistory(channel: LocalChannel): LocalChannelHistory
}

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
  override fun getHistory(channel: LocalChannel) = LocalChannelHistory(channel)
}
