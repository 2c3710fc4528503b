/*
 * Draws the Toolbox window body: a Scaffold with a snackbar host, whose content picks a view from
 * the navigator's current screen. Data comes from two places. The screen object gives ids and
 * flags, and the ModelJson and UpdateInfo states give tool models and update data. Each screen's
 * saved UI state is kept apart by screen id. Tool screens look up a model in one of ModelJson's
 * lists and draw nothing if none matches. What's-new screens that have no content go back instead.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.LeftoverIDEDirectories
import compose.views.LicenseAgreement
import compose.views.ModalAction
import compose.views.Onboarding
import compose.views.ProposeEnterpriseConfig
import compose.views.ProposeInstall
import compose.views.ServiceOverview
import compose.views.WhatsNewInCurrentApp
import compose.views.WhatsNewInLatestApp
import compose.views.settings.Settings
import compose.views.settings.TestWhatsNew
import compose.views.tools.available.Overview
import compose.views.tools.installed.OtherVersions
import compose.views.tools.installed.WhatsNew
import jewel.BlockingOverlay
import navigation.Screen
import views.Main
import views.ThirdParty

/**
 * state and updates are read through .value inside composition, so a change to either recomposes
 * the screen that uses it.
 */
@Composable
internal fun ToolboxWindow.ToolboxWindowScaffoldContent(
    scaffoldState: ScaffoldState,
    state: State<ModelJson>,
    updates: State<UpdateInfo>
) {
    // The holder is remembered outside the Scaffold, so it lives across screen switches and keeps
    // each screen's saved values until that screen is shown again.
    val stateHolder = rememberSaveableStateHolder()
    Scaffold(
        scaffoldState = scaffoldState,
        snackbarHost = { SnackbarHost(it) },
    ) {
        // Collecting navigator.current as state recomposes this content each time the navigator
        // moves to another screen.
        val current by navigator.current.collectAsState()
        // Saved UI state is kept per screen id
        stateHolder.SaveableStateProvider(current.id) {
            // The copy into a plain local is needed because a delegated property like current
            // cannot be smart cast in the branches below.
            when (val currentNotNull = current) {
                is Screen.Main -> Main(state.value, updates.value)
                is Screen.Settings -> Settings(
                    updates.value,
                    currentNotNull.observableSelectedTab,
                    currentNotNull.observableHighlightedField,
                    currentNotNull.navigateBackOnLogin,
                )

                is Screen.TestWhatsNew -> TestWhatsNew()
                is Screen.ThirdParty -> ThirdParty()
                is Screen.InstalledToolSettings -> {
                    // A tool installed via a link is searched in the auto list, any other in
                    // local. A match needs both the application id and the channel id, and with no
                    // match the branch draws nothing.
                    val model = (if (currentNotNull.installedViaLink) state.value.auto else state.value.local)
                        .firstOrNull {
                            it.feedItem.applicationType == currentNotNull.idAndChannel.applicationId && it.channelId == currentNotNull.idAndChannel.channelId
                        }
                    if (model != null) {
                        compose.views.tools.installed.Settings(model)
                    }
                }

                is Screen.AvailableTool -> {
                    // Only the application type is compared against the remote list, so the first
                    // entry with that type wins.
                    val model =
                        state.value.remote.firstOrNull {
                            it.feedItem.applicationType == currentNotNull.applicationId
                        }
                    if (model != null) {
                        Overview(model, currentNotNull.observableSelectedTab)
                    }
                }

                is Screen.ToolVersions -> {
                    val model =
                        state.value.remote.firstOrNull {
                            it.feedItem.applicationType == currentNotNull.applicationId
                        }
                    if (model != null) {
                        OtherVersions(model)
                    }
                }

                is Screen.EndUserAgreement -> EndUserAgreement()
                is Screen.KitchenSink -> KitchenSink()
                is Screen.ServiceOverview -> {
                    // A serviceId with no matching service in LocalServiceManager draws nothing.
                    // Inside run, id is the found service's id, which equals serviceId.
                    val serviceManager = LocalServiceManager.current
                    serviceManager.services.firstOrNull { it.id == currentNotNull.serviceId }?.run {
                        ServiceOverview(id)
                    }
                }

                is Screen.WhatsNewInInstalledTool -> {
                    // The list is chosen in this order: isDetected takes manual first, then
                    // installedViaLink takes auto, else local. For example, isDetected true with
                    // installedViaLink true still searches manual.
                    val model =
                        (if (currentNotNull.isDetected) state.value.manual else if (currentNotNull.installedViaLink) state.value.auto else state.value.local)
                            .firstOrNull {
                                val (productId, channelId) = currentNotNull.applicationIdAndChannel
                                it.feedItem.applicationType == productId && it.channelId == channelId
                            }
                    // The model only gates whether anything is drawn. WhatsNew gets the screen's
                    // own fields, not the model.
                    if (model != null) {
                        with(currentNotNull) {
                            WhatsNew(
                                toolVersion,
                                applicationIdAndChannel,
                                isDetected,
                                installedViaLink
                            )
                        }
                    }
                }

                is Screen.WhatsNewInAvailableTool -> {
                    // Screens whose content is missing are left by navigating back once shown.
                    if (currentNotNull.toolVersion.whatsNew == null) {
                        // back() runs in a LaunchedEffect keyed on current, so it fires once after
                        // this screen is composed, not during composition. It runs again only if
                        // the screen object changes.
                        LaunchedEffect(current) { navigator.back() }
                    } else {
                        with(currentNotNull) {
                            compose.views.tools.available.WhatsNew(toolVersion, applicationId)
                        }
                    }
                }

                is Screen.WhatsNewInApp -> {
                    val whatsNew = currentNotNull.updateInfo.whatsNew
                    if (whatsNew == null) {
                        // The app update screen goes back the same way when updateInfo has no
                        // whatsNew. Otherwise WhatsNewInLatestApp draws without the value, which
                        // it gets by other means.
                        LaunchedEffect(current) { navigator.back() }
                    } else {
                        WhatsNewInLatestApp()
                    }
                }

                is Screen.WhatsNewInCurrentApp -> {
                    val whatsNew = currentNotNull.currentFeedItem.whatsNew
                    if (whatsNew == null) {
                        // Here the non-null whatsNew of the current feed item is passed straight
                        // to the view.
                        LaunchedEffect(current) { navigator.back() }
                    } else {
                        WhatsNewInCurrentApp(whatsNew)
                    }
                }
                is Screen.LeftoverIDEDirectories ->
                    LeftoverIDEDirectories()
                is Screen.LicenseAgreement -> {
                    LicenseAgreement(currentNotNull.toolAndItem)
                }

                is Screen.ProposeInstall -> ProposeInstall(currentNotNull.feedItem)
                is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(currentNotNull.machineConfig)
                is Screen.ModalAction -> ModalAction(currentNotNull.message)
                is Screen.Onboarding -> Onboarding()
                else -> {}
            }
        }
    }

    // The overlay is emitted after the Scaffold and outside the per-screen state provider, so it
    // is composed no matter which screen is current.
    BlockingOverlay()
}
