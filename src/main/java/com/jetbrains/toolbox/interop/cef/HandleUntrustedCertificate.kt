/*
 * Shows a snackbar for an untrusted-certificate prompt, passes the user's choice for that request
 * id to the certificate manager, then schedules a refresh of the applications list.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import compose.SnackbarManagerImpl

suspend fun handleUntrustedCertificate(
    snackbarManager: SnackbarManagerImpl,
    event: UIEvent,
    certificateManager: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl,
) {
    val response = snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate((event as UIEvent.UntrustedCertificatePrompt).request))
    // A null response records nothing and skips the refresh. True or false is passed on as the
    // accept flag.
    if (response != null) {
        certificateManager.acceptCertificate(event.request.id, response == true)
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}
