/*
 * Shows an in-app notification's message as a snackbar and ignores the result. Any event other
 * than InAppNotification fails the cast.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import compose.SnackbarManagerImpl

suspend fun handleInAppNotification(
    snackbarManager: SnackbarManagerImpl,
    event: UIEvent,
) {
    snackbarManager.showSnackbar(SnackbarInfo.inAppNotification((event as UIEvent.InAppNotification).message))
}
