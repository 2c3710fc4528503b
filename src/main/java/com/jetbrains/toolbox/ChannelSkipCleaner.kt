package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class ChannelSkipCleaner(val installItem: InstallItem) {
  operator fun invoke(it: ChannelSettings) {
    // Removes every entry equal to the build being installed, so duplicates go too, and the build
    // is no longer skipped.
    it.filter.skipped.removeAll { it == installItem.remoteItem.build }
  }

}
