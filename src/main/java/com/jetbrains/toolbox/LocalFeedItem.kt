package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One installed build of a tool in its channel, as kept on disk. A detected item was installed
 * outside this app and matched to a feed item.
 */
@Serializable
data class LocalFeedItem(
  @SerialName("feed_item") val feedItem: RemoteFeedItem,
  val channel: LocalChannel,
  // The folder the build was unpacked into.
  @SerialName("install_dir") val installDir: String,
  // The tool's own root folder inside installDir; one per install, so it keys per-install state.
  @SerialName("application_dir") val applicationDir: String = installDir,
  @SerialName("is_detected") val isDetected: Boolean = false,
) {
  /**
   * Getters without backing fields, so they are not serialized.
   */
  val applicationType: String get() = feedItem.applicationType
  val channelId: String get() = channel.channelId
  val build: String get() = feedItem.build
}
