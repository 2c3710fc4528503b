package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

/**
 * Callers test the result with == true, so null and false both mean no action.
 */
interface SnackbarManager {
  /** True when the action was taken, false when dismissed, null when not shown. */
  suspend fun showSnackbar(info: SnackbarInfo): Boolean?
}
