/*
 * Names the causes for which a project list update can run.
 */
package com.jetbrains.toolbox

enum class ProjectsUpdateReason {
  LOCAL_ENTRIES_CHANGED,
  REMOTE_ENTRIES_CHANGED,
  LOCAL_AND_REMOTE_ENTRIES_CHANGED,
  FORCED_UPDATE,
  FILE_CHANGED,
  PROJECTS_SETTINGS_CHANGED,
  NO_REASON,
}
