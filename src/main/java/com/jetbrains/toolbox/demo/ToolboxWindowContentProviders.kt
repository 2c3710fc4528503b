/*
 * Puts the window's managers and services into composition locals and renders the content layout
 * beneath them. Calling an instance as a composable binds each Local key to a property of the
 * ToolboxWindow, along with the application window, the current translations and a fixed
 * touch-target flag. Composables inside ToolboxWindowContentLayout can then read these values
 * without taking them as parameters. The constructor values are only forwarded: scaffoldState,
 * state and updates go straight to the layout.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.LocalMinimumTouchTargetEnforcement
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.currentI18n
import jewel.LocalBlockingOverlayState
import navigation.LocalNavigator

internal class ToolboxWindowContentProviders(
    private val composeApplicationWindow: ToolboxWindow.ComposeApplicationWindow,
    private val toolboxWindow: ToolboxWindow,
    private val scaffoldState: ScaffoldState,
    private val state: State<ModelJson>,
    private val updates: State<UpdateInfo>
) {
    @Composable
    operator fun invoke() {
        // collectAsState subscribes to currentI18n while this is composed, so a new translation
        // set recomposes the provider and updates LocalI18n. Providing false for
        // LocalMinimumTouchTargetEnforcement stops Material from enlarging small controls to the
        // minimum touch size.
        CompositionLocalProvider(
            LocalApplicationWindow provides composeApplicationWindow,
            LocalBlockingOverlayState provides toolboxWindow.blockingOverlayState,
            LocalNavigator provides toolboxWindow.navigator,
            LocalApplicationManager provides toolboxWindow.applicationManager,
            LocalProjectsManager provides toolboxWindow.projectsManager,
            LocalAccountManager provides toolboxWindow.accountManager,
            LocalOsIntegration provides toolboxWindow.osIntegrationManager,
            LocalSettingsManager provides toolboxWindow.settingsManager,
            LocalStorageManager provides toolboxWindow.storageManager,
            LocalUpdateManager provides toolboxWindow.updateManager,
            LocalDiskUsage provides toolboxWindow.diskUsage,
            LocalFeedjetManager provides toolboxWindow.feedjetManager,
            LocalThemeManager provides toolboxWindow.themeManager,
            LocalI18n provides currentI18n.collectAsState().value,
            LocalSnackbarManager provides toolboxWindow.snackbarManager,
            LocalExternalResourceLoader provides toolboxWindow.resourceLoader,
            LocalStatisticsManager provides toolboxWindow.statisticsManager,
            LocalEnterpriseConfigManager provides toolboxWindow.enterpriseConfigManager,
            LocalEnterpriseInvitationManager provides toolboxWindow.enterpriseInvitationManager,
            LocalMinimumTouchTargetEnforcement provides false,
            LocalServiceManager provides toolboxWindow.serviceManager,
            LocalEndUserAgreementManager provides toolboxWindow.endUserAgreementManager,
            LocalOnboardingManager provides toolboxWindow.onboardingManager,
            LocalOsShellScriptsManager provides toolboxWindow.osShellScriptsManager
        ) {
            // Only composables inside this lambda see the provided values; content composed
            // anywhere else does not get them.
            ToolboxWindowContentLayout(scaffoldState, toolboxWindow, state, updates)
        }
    }
}
