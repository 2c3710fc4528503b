package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.UninstallFeedback

/** Asks for feedback when the last install of a tool whose feed item names a feedback page goes. */
class UninstallFeedbackHandler(
  private val localApplications: LocalApplications,
  private val action: (LocalFeedItem, UninstallFeedback) -> Unit,
) : ApplicationHandler() {
  override val name = "UninstallFeedback"

  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    val feedback = item.feedItem.uninstall?.feedback ?: return
    // This runs before the uninstall, so the item is still listed and must be excluded; feedback
    // is asked for only when no other install of the same type stays.
    if (localApplications.localItems.value.none { it != item && it.applicationType == item.applicationType })
      action(item, feedback)
  }
}
