/*
 * Serializable product overview holding an HTML description, its translations and additional
 * links, read from snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty defaults.
 */
@Serializable
data class ProductOverview(
    @SerialName(value = "html_description")
    val htmlDescription: String = "",

    @SerialName(value = "html_description_i18n")
    val htmlDescriptionTranslated: Map<String, String> = mapOf(),

    @SerialName(value = "additional_links")
    val additionalLinks: List<ProductOverviewAdditionalLink> = listOf(),
)
