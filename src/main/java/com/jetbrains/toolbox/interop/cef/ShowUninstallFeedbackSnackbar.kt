/*
 * Shows an uninstall-feedback snackbar naming the removed item, and opens the feedback URL only
 * when the snackbar returns true.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback

import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun showUninstallFeedbackSnackbar(snackbarManager: SnackbarManager,
  item: RemoteFeedItem,
  osIntegrationManager: OSIntegrationManager, uninstallFeedback: UninstallFeedback) {
  // A null result returns early with no action, and a false result also ends without opening
  // anything.
  val result = snackbarManager.showSnackbar(SnackbarInfo.uninstallFeedback(item.name)) ?: return
  if (result) {
    osIntegrationManager.openUrl(uninstallFeedback.url)
  }
}
