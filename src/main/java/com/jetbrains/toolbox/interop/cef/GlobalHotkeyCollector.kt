/*
 * Forwards each settings value a flow emits to the global hotkey, so the hotkey tracks the current
 * UI setting.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

internal class GlobalHotkeyCollector(private val globalHotkey: GlobalHotkey) :
    FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        // Runs on every emission, even when the hotkey value is unchanged.
        globalHotkey.setHotkey(value.ui.hotkey)
    }
}
