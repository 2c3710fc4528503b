/*
 * Switches the internal mode setting from a toolbox URL and tells the user the result.
 */
package com.jetbrains.toolbox

import java.net.URI
import kotlinx.coroutines.flow.update

/**
 * `jetbrains://toolbox/internal?enabled=true|false` switches the internal options on or off
 * (on without the parameter).
 */
class InternalModeProtocolHandler(
  private val settingsManager: SettingsManager,
  private val notifications: Notifications
) : ProtocolHandler {
  override suspend fun handle(url: URI): Boolean {
    if (!url.isToolbox("internal")) return false
    // Only exactly "true" or "false" is accepted. A missing value, or one such as "yes", turns the
    // mode on.
    val enabled = url.queryValue("enabled")?.toBooleanStrictOrNull() ?: true
    // Only the enabled flag is changed; the other internal settings are kept by copy.
    settingsManager.settings.update { it.copy(internal = it.internal.copy(enabled = enabled)) }
    notifications.showInfoMessage(if (enabled) "Internal mode is on" else "Internal mode is off")
    return true
  }
}
