/*
 * Describes a service decoded with kotlinx.serialization. Only id is required in the input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to the defaults below, and snake_case keys map to these properties
 * through SerialName.
 */
@Serializable
data class ServiceInfo(
    val id: String,
    val name: String = "",
    val description: String = "",
    @SerialName("description_i18n")
    val descriptionTranslated: Map<String, String> = emptyMap(),
    @SerialName("icon_url")
    val iconUrl: String? = null,
    @SerialName("product_overview")
    val productOverview: ProductOverview = ProductOverview(),
)
