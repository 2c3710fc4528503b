package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * A tool offered in the feed and the one build of it the user acts on, e.g. installs after its licence, as [install]
 * does.
 */
data class ToolAndItem(
  val tool: ApplicationManagerModelRemoteEntryModel,
  val item: RemoteFeedItem,
  val install: suspend () -> Unit
)
