/*
 * Holds a serializable quality level for an application, ranked by its numeric order, where a
 * lower positive order counts as better; a Release fallback uses order 10000.
 */
package com.jetbrains.toolbox.datamodel

@kotlinx.serialization.Serializable
data class ApplicationQuality(
        val description: String = "",
        val name: String = "",
        @kotlinx.serialization.SerialName("order_value")
        val order: Int,
        @kotlinx.serialization.SerialName("name_i18n")
        val nameTranslated: Map<String, String> = emptyMap(),
        @kotlinx.serialization.SerialName("description_i18n")
        val descriptionTranslated: Map<String, String> = emptyMap()
) {
    companion object {
        val default = ApplicationQuality("",
            "Release",
            10000
        )
    }

    /**
     * Zero or negative order makes an entry invalid.
     */
    val isValid: Boolean
        get() = order > 0

    /**
     * Order 1 beats 10000; equal orders return false both ways.
     */
    fun isBetterThan(q: ApplicationQuality) = this.order < q.order

}
