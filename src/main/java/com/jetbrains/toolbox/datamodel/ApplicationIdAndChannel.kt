/*
 * Identifies a tool channel by its application and channel ids, written as snake_case JSON keys;
 * the empty pair means none is chosen.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(
  @SerialName("application_id") val applicationId: String,
  @SerialName("channel_id") val channelId: String,
) {
  fun isEmpty() = applicationId.isEmpty() && channelId.isEmpty()

  companion object {
    val empty = ApplicationIdAndChannel("", "")
  }
}
