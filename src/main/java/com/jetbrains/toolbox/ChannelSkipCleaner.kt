/*
 * Deletes every skipped-build entry that equals the install item's remote build, so that build is
 * no longer skipped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class ChannelSkipCleaner(val installItem: InstallItem) {
  operator fun invoke(settings: ChannelSettings) {
    settings.filter.skipped.removeAll { it == installItem.remoteItem.build }
  }

}
