/*
 * Routes certificate, proxy-credential and in-app notification events from the shared UI event
 * stream to their handlers. Each handler starts as its own coroutine in the uiGlobalState scope.
 * Any other event type is ignored here.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

import compose.SnackbarManagerImpl

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

suspend fun collectUiEvents(
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    certificateManager: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl,
    selfSettingsManager: SettingsManagerImpl,
    window: ToolboxWindow
) {
    // collectLatest would cancel this block when a newer event arrives, but the block only
    // launches a job in uiGlobalState's scope. So handlers that are already running are not
    // cancelled, and several can run at once.
    uiGlobalState.events.collectLatest {
        when (it) {
            is UIEvent.UntrustedCertificatePrompt -> uiGlobalState.launch {
                handleUntrustedCertificate(snackbarManager, it, certificateManager, applicationManager)
            }
            is UIEvent.ProxyCredentialsRequired -> uiGlobalState.launch {
                handleProxyCredentials(snackbarManager, it, selfSettingsManager, window)
            }
            is UIEvent.InAppNotification -> uiGlobalState.launch {
                handleInAppNotification(snackbarManager, it)
            }
            else -> {
            }
        }
    }
}
