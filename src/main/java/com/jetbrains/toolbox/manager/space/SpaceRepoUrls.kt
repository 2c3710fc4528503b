/*
 * Deserialized holder of a repository's SSH URL, which is null when the field is absent.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepoUrls(val sshUrl: String? = null)
