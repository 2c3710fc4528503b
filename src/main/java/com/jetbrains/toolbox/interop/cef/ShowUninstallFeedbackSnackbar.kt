package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback

import compose.SnackbarManagerImpl

suspend fun showUninstallFeedbackSnackbar(snackbarManager: SnackbarManagerImpl,
  item: RemoteFeedItem,
  osIntegrationManager: OSIntegrationManagerImpl, uninstallFeedback: UninstallFeedback) {
  // A null result means the snackbar closed without a choice, so nothing happens.
  val result = snackbarManager.showSnackbar(SnackbarInfo.uninstallFeedback(item.name)) ?: return
  // True means the user accepted, so the feedback URL is opened.
  if (result) {
    osIntegrationManager.openUrl(uninstallFeedback.url)
  }
}
