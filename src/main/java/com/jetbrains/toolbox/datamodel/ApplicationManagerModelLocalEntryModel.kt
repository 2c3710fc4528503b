package com.jetbrains.toolbox.datamodel

/**
 * The UI model of one installed channel of a tool.
 */
data class ApplicationManagerModelLocalEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val channelId: String,
    val settingsModel: ToolSettingsModel,
)
