/*
 * Answers a proxy-credentials request with a snackbar naming the event's proxy URL. A true result
 * turns the proxy off in the settings state, while false or null opens Settings with the proxy
 * field highlighted.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxWindow
import compose.SnackbarManagerImpl
import compose.components.form.FormFields
import kotlinx.coroutines.flow.update
import navigation.Screen

suspend fun handleProxyCredentials(
    snackbarManager: SnackbarManagerImpl,
    event: UIEvent,
    selfSettingsManager: SettingsManagerImpl,
    window: ToolboxWindow,
) {
    val shouldTurnOffProxy = snackbarManager.showSnackbar(SnackbarInfo.editProxySettings((event as UIEvent.ProxyCredentialsRequired).proxyUrl)) == true
    if (shouldTurnOffProxy) {
        selfSettingsManager.settings.update {
            // Only enabled changes; the other proxy fields carry over unchanged through copy.
            it.copy(proxy = it.proxy.copy(enabled = false))
        }
    } else {
        window.navigator.navigate(
            Screen.Settings(
                initialHighlightedField = FormFields.Proxy
            )
        )
    }
}
