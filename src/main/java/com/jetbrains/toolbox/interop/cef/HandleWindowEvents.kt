/*
 * Applies show, hide-and-dispose and services-tab events from the shared UI event stream to the
 * window, handling each one in order inside the collector.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow

import org.tinylog.kotlin.Logger

suspend fun handleWindowEvents(uiGlobalState: UIGlobalState, window: ToolboxWindow) {
    uiGlobalState.events.collect {
        when (it) {
            UIEvent.ShowWindow -> window.show()
            UIEvent.HideAndDisposeWindow -> window.hideAndDispose()
            UIEvent.SwitchToServicesTab -> {
                // Any throwable from the tab change is logged and swallowed so that the collect
                // loop keeps processing later events.
                try {
                    window.navigator.changeTab(Tab.Services)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to switch to Service tab")
                }
            }
            else -> {
            }
        }
    }
}
