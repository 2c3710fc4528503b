/*
 * Suspending entry point that hands the service manager, application manager, local applications,
 * snackbar manager and UI state straight to the Datalore migration, adding no logic of its own.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.services.migrateDatalore

suspend fun runDataloreMigration(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    locals: LocalApplications,
    snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState
) {
    // Arguments keep the same order as this function's parameters.
    migrateDatalore(
        serviceManager,
        applicationManager,
        locals,
        snackbarManager,
        uiGlobalState
    )
}
