/*
 * Each time the current i18n value is emitted, a refresh of the application list is scheduled with
 * the settings-changed reason.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.i18n.currentI18n

import kotlinx.coroutines.flow.collectLatest

suspend fun refreshApplicationsOnI18nChange(applicationManager: ApplicationManagerImpl) {
  // collectLatest runs for as long as the caller's coroutine does, so it never returns on its own
  // unless the flow completes.
  currentI18n.collectLatest {
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
  }
}
