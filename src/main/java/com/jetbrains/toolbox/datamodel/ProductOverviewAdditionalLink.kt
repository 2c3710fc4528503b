/*
 * Serializable additional link with a type, a name and a target, plus translation maps.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Type, name and link are required, while translation maps default to empty.
 */
@Serializable
data class ProductOverviewAdditionalLink(
    val type: String,
    val name: String,
    @SerialName(value = "name_i18n")
    val nameTranslated: Map<String, String> = mapOf(),
    val link: String,
    @SerialName(value = "link_i18n")
    val linkTranslated: Map<String, String> = mapOf(),
)
