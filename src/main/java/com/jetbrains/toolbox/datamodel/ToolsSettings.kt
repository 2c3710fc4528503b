/*
 * Holds tool update preferences that kotlinx.serialization maps to snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults: automatic updates off, dock restart on.
 */
@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically") val updateAllAutomatically: Boolean = false,
    @SerialName("restart_dock_when_updated") val restartDockWhenUpdated: Boolean = true
)
