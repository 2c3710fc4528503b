/*
 * Pairs a nullable, private selected ApplicationQuality with its list of levels.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQuality(
    private val selected: ApplicationQuality?,
    val levels: List<ToolUpdateQualityLevel>,
)
