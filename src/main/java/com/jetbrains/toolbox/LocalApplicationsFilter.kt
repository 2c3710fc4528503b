package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Which builds count as updates: those of [quality] or better. [levels] are the qualities on offer,
 * best first.
 */
data class LocalApplicationsFilter(val quality: ApplicationQuality, val levels: List<ApplicationQuality>) {
  // A fresh channel filter: no builds skipped yet.
  fun toFilterInSettings() = ChannelSettings.Filter(quality)
}
