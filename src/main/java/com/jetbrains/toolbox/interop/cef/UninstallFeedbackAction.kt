/*
 * Builds the callback that takes an installed item and the user's uninstall feedback, launches the
 * feedback snackbar in the UI state's coroutine scope, and returns at once without waiting for the
 * snackbar.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.launch

fun uninstallFeedbackAction(
  uiGlobalState: UIGlobalState,
  snackbarManager: SnackbarManager,
  osIntegrationManager: OSIntegrationManager
) =
  { item: LocalFeedItem, feedback: UninstallFeedback ->
    uiGlobalState.launch {
      showUninstallFeedbackSnackbar(snackbarManager, item.feedItem, osIntegrationManager, feedback)
    }
    Unit
  }
