/*
 * Holds one quality choice and its selected flag, keeping nullable ChannelSettings private.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQualityLevel(
    val selected: Boolean,
    val item: ApplicationManagerModelApplicationQuality,
    val appQuality: ApplicationQuality,
    private val settings: ChannelSettings?,
)
