package com.jetbrains.toolbox

/** Makes an installed build the active one of its channel and no longer skipped there. */
class LocalApplicationsActiveHandler(
  private val channelSettingsManager: ChannelSettingsManager,
  private val history: LocalApplicationsHistoryHolder,
) {
  suspend fun activate(installItem: InstallItem, item: LocalFeedItem) {
    // Moves the build to the end of the channel history, which makes it active.
    history.getHistory(item.channel).setActive(item.build)
    // Activating a build lifts any skip recorded for it in the channel settings.
    channelSettingsManager.updateSettings(item.channel, ChannelSkipCleaner(installItem)::invoke)
  }
}
