/*
 * Mirrors a flow of modal UI states onto the window's navigation. Each modal state navigates to a
 * matching screen, and a return to Normal goes back once. The last handled state is kept between
 * emissions so that the Normal and loading-page cases can see where they came from. Exceptions
 * during a transition are logged at debug level, so collection goes on.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.flow.collectLatest
import navigation.Screen
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

suspend fun observeGlobalUiState(
    uiGlobalState: UIGlobalState,
    window: ToolboxWindow,
    trayIcon: TrayIcon,
) {
    // Starts as Normal so that a first Normal emission navigates nowhere.
    var previousState: UIModalState = UIModalState.Normal

    // collectLatest cancels the handling of an older state if a newer one arrives before it
    // finishes.
    uiGlobalState.state.collectLatest { state ->
        Logger.info("Global UI state change $previousState -> $state")
        try {
            when (state) {
                UIModalState.Normal -> {
                    if (previousState != UIModalState.Normal) {
                        // This only leaves a modal screen, and a Normal after a Normal does
                        // nothing. Example: Progress followed by Normal pops the ModalAction
                        // screen.
                        window.navigator.back(true)
                    }
                }

                is UIModalState.LicenseAgreement -> {
                    window.navigator.navigate(Screen.LicenseAgreement(state.toolAndItem))
                }

                is UIModalState.FeedjetItem -> {
                    val screen = Screen.ProposeInstall(state.feedItem)
                    try {
                        // The feed's loading page gives way, so the Normal that ends the proposal leads back past it.
                        if (previousState is UIModalState.Progress) window.navigator.back(true)
                        window.navigator.navigate(screen)
                    } catch (_: UninitializedPropertyAccessException) {
                        // navigator not initialized yet
                    }
                    // The window is still shown at the tray icon's location with the same screen
                    // even when the navigation above failed.
                    trayIcon.withLocation {
                        window.show(it, screen, true)
                    }
                }

                is UIModalState.Progress -> {
                    window.navigator.navigate(Screen.ModalAction(state.message))
                }

                is UIModalState.CandidateEnterpriseConfig -> {
                    val screen = Screen.ProposeEnterpriseConfig(state.config)
                    try {
                        window.navigator.navigate(screen)
                    } catch (_: UninitializedPropertyAccessException) {
                        // navigator not initialized yet
                    }
                    trayIcon.withLocation {
                        window.show(it, screen, true)
                    }
                }
            }
        } catch (t: Exception) {
            Logger.debug("Failed to switch window state: ${t.message}")
        } finally {
            // This is set in finally so that a failed or cancelled transition still counts as the
            // previous state for the next emission.
            previousState = state
        }
    }
}
