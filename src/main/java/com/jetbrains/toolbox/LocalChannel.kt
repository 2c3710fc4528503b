package com.jetbrains.toolbox

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One installed instance of a tool, with ids like "ch-0"; a tool can have several. */
@Serializable
data class LocalChannel(
  @SerialName("channel_id") val channelId: String,
  @SerialName("channel_directory") private val directory: String,
) {
  /**
   * Built on each access from the stored path string.
   */
  val channelDirectory: File get() = File(directory)
}
