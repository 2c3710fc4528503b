/*
 * Pairs an IDE's local base URL with its token as one value.
 */
package com.jetbrains.toolbox.intellij

data class IntelliJLocalAddressInfo(
    val baseUrl: String,
    val token: String,
)
