/*
 * Keeps project lists per key in a concurrent map with a long stamp. Callers get copies.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

open class ProjectCache {
    private var cache = ConcurrentHashMap<String, ProjectCacheItem>()

    fun cached(key: String): Boolean = cache.containsKey(key)

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    /**
     * Each project gets its own open-items list, but the vcsInfo list stays shared.
     */
    open fun getProjects(key: String): List<Project> =
        cache[key]?.projects?.map { it.copy(openItems = it.openItems().toMutableList()) } ?: listOf()

    /**
     * Missing keys report Long.MIN_VALUE, below any real stamp.
     */
    fun lastModified(key: String): Long =
        cache[key]?.lastModified ?: Long.MIN_VALUE

}
