package com.jetbrains.toolbox.datamodel

/**
 * Space is the only host kind recognized.
 */
enum class RepoType { Space }

/** Where a project's repository is hosted: a Space instance is known by its [domain]. */
data class RepoProvider(val type: RepoType, val domain: String)
