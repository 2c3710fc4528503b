package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

data class ApplicationManagerModelProjectEntry(
    val key: String,
    val project: ProjectJson,
    val openItems: List<OpenItem>,
    val defaultOpenItemKey: String,
) : Comparable<ApplicationManagerModelProjectEntry> {

  data class ProjectJson(
      val name: String,
      val fullPath: String,
      val favorite: Boolean,
      val displayPath: String,
      val lastModified: Long,
      val vcsInfo: List<VcsInfo>,
      val lightIconUrl: String,
      val darkIconUrl: String,
      val type: ProjectType,
      val url: String
  )

  /**
   * For key "project-/a" this gives "project-/a-opening".
   */
  val openingKey: String
    get() = key + "-opening"

  /**
   * Favourites come first, sorted by name; the rest are newest first, with ties broken by name.
   * Only favourite, name and lastModified are compared, so distinct entries can compare as 0.
   */
  override fun compareTo(other: ApplicationManagerModelProjectEntry): Int = when {
    // if both are favourites then compare the names
    project.favorite && other.project.favorite -> project.name.compareTo(other.project.name)
    // if only this is favourite then return -1 to move this up
    project.favorite -> -1
    // if only the other is favourite then move this down
    other.project.favorite -> 1
    // if both have the same lastModified then compare the names
    project.lastModified == other.project.lastModified -> project.name.compareTo(other.project.name)
    // the entry that is more recent gets higher priority
    else -> other.project.lastModified.compareTo(project.lastModified)
  }
}

/**
 * Key is "project-" plus fullPath. The default item is the last match on application and channel,
 * else the first item, else "".
 */
fun fromProject(project: Project) = ApplicationManagerModelProjectEntry(
  "project-${project.fullPath}",
  ApplicationManagerModelProjectEntry.ProjectJson(
      project.name,
      project.fullPath,
      project.favorite,
      project.displayPath,
      project.lastModified.toEpochMilli(),
      project.vcsInfo,
      project.lightIconUrl,
      project.darkIconUrl,
      project.type,
      project.url
  ),
  project.openItems(),
  project.openItems().lastOrNull { it.applicationType == project.defaultOpenItemKey.applicationId && it.channelId == project.defaultOpenItemKey.channelId }?.key
    ?: project.openItems().firstOrNull()?.key
    ?: "")
