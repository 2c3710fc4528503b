package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.flow.first

/** Datalore installed as a tool (before it became a service) leaves the tool list and becomes the connected service. */
suspend fun migrateDatalore(
  serviceManager: ServiceManager,
  applicationManager: ApplicationManager,
  locals: LocalApplications,
  snackbarManager: SnackbarManager,
  uiGlobalState: UIGlobalState,
) {
  // Without the Datalore service there is nothing to migrate into.
  val datalore = serviceManager.getService(DATALORE_SERVICE_ID) as? DataloreServiceImpl ?: return
  // At startup this begins before the installed tools are read and before the model that uninstall looks them up in.
  locals.awaitInitialDetection()
  val items = locals.localItems.value.filter { it.applicationType.equals(DATALORE_SERVICE_ID, ignoreCase = true) }
  if (items.isEmpty()) return
  // Waits until the model lists every item found, so each uninstall can look it up.
  applicationManager.state.first { model ->
    items.all { item ->
      model.local.any { it.channelId == item.channelId && it.feedItem.applicationType == item.applicationType }
    }
  }
  for (item in items) applicationManager.uninstallApplication(item.applicationType, item.channelId)
  // Reached only after every uninstall call has returned.
  datalore.markConnected()
  // Only taking the snackbar's action (true) switches tabs; a dismissed or unshown snackbar does
  // not.
  if (snackbarManager.showSnackbar(SnackbarInfo.dataloreMoved()) == true)
    uiGlobalState.post(UIEvent.SwitchToServicesTab)
}
