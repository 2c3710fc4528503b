package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.SettingsManagerImpl

/**
 * Suspends for as long as the caller's coroutine is alive, because the collection does not end on
 * its own.
 */
suspend fun collectHotkeySettings(
    selfSettingsManager: SettingsManagerImpl,
    globalHotkey: GlobalHotkey
) {
    // Settings are a state flow, so collecting never completes normally.
    selfSettingsManager.settings
        .collect(GlobalHotkeyCollector(globalHotkey))
}
