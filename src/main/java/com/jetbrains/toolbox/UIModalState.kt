package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

/** A screen that takes over the window until it is done with. */
sealed interface UIModalState {
  /**
   * Normal is the state with nothing taking over the window, and the state the bus starts in.
   */
  data object Normal : UIModalState
  data class LicenseAgreement(val toolAndItem: ToolAndItem) : UIModalState
  data class FeedjetItem(val feedItem: RemoteFeedItem) : UIModalState
  data class Progress(val message: String) : UIModalState
  data class CandidateEnterpriseConfig(val config: ToolboxEnterpriseMachineConfigSuggestion) : UIModalState
}
