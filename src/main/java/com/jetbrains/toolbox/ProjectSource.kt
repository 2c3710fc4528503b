/*
 * Publishes the current project list and lets callers force a new search.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ProjectSource {
    val projects: StateFlow<List<Project>>
    fun forcedSearch()
}
