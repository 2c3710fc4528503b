package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.StateFlow

/** The recent projects of the installed tools and of the connected services, as the Projects tab lists them. */
interface ProjectsManager {
  /**
   * A StateFlow, so readers see the latest list without calling refresh.
   */
  val state: StateFlow<List<ApplicationManagerModelProjectEntry>>
  suspend fun refresh()
}
