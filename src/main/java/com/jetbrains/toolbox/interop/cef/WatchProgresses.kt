/*
 * For each progress the progress manager emits, waits in a separate coroutine for it to finish and
 * reports a non-empty error through a snackbar.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState

import compose.SnackbarManagerImpl

import kotlinx.coroutines.launch

suspend fun watchProgresses(
    progressManager: ProgressManager,
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl
) {
    progressManager.progresses.collect {
        // Launching one coroutine per progress keeps collect from blocking on awaitFinish, so
        // several progresses are watched at once.
        uiGlobalState.launch {
            it.awaitFinish()
            val error = it.state.value.error
            if (!error.isNullOrEmpty()) {
                val info = SnackbarInfo.updateError(error)
                // Only a true result schedules an applications list refresh; false and null
                // results do nothing.
                when (snackbarManager.showSnackbar(info)) {
                    true -> applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                    false -> {
                    }
                    null -> {
                    }
                }
            }
        }
    }
}
