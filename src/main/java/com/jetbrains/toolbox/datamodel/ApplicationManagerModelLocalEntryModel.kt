package com.jetbrains.toolbox.datamodel

/**
 * The UI model of one installed channel of a tool: [update] is the build it updates to, if any; [canRollBack] and
 * [canDowngrade] tell whether it keeps an earlier build to go back to and whether the feed has an older build to
 * install.
 */
data class ApplicationManagerModelLocalEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val channelId: String,
    val settingsModel: ToolSettingsModel,
    val update: ApplicationManagerModelRemoteFeedItem?,
    val canRollBack: Boolean,
    val canDowngrade: Boolean,
)
