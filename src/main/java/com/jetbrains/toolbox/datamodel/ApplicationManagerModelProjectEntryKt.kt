@file:JvmName("ApplicationManagerModelProjectEntryKt")

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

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
