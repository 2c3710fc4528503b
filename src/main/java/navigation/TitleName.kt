package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/** The name of the installed tool the screen is about, or its id when it is not in the list. */
fun List<ApplicationManagerModelLocalEntryModel>.titleName(screen: Screen.InstalledToolSettings): String =
  firstOrNull {
    // A tool matches on both application type and channel, so two channels of one tool are kept
    // apart.
    it.feedItem.applicationType == screen.idAndChannel.applicationId && it.channelId == screen.idAndChannel.channelId
  }
    ?.feedItem?.name ?: screen.idAndChannel.applicationId
