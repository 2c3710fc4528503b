/*
 * Enumerates the two project kinds, Local and Space.
 */
package com.jetbrains.toolbox.datamodel

enum class ProjectType {
    Local,
    Space
}
