/*
 * Pairs a project list with a long stamp. Equality and hash use both fields, and the list
 * comparison relies on Project's data-class equality.
 */
package com.jetbrains.toolbox

class ProjectCacheItem(
    val projects: List<Project>,
    val lastModified: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProjectCacheItem

        if (projects != other.projects) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        var result = projects.hashCode()
        // Multiplying by 31 keeps the order of fields in the hash.
        result = 31 * result + lastModified.hashCode()
        return result
    }

    override fun toString(): String {
        return "ProjectCacheItem(projects=$projects, lastModified=$lastModified)"
    }
}
