/*
 * Immutable value holding a link's type, display name and target.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelAdditionalLink(val type: String, val name: String, val link: String)
