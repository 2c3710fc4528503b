package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

/**
 * The tools list as the UI shows it: [local] installed here, [auto] installed via a link, [manual]
 * detected installs, [remote] offered by the feed.
 */
data class ModelJson(
  val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val auto: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
)
