package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The installed tools and the tools on offer, as last built. */
interface ApplicationManagerModelHolder {
  val model: StateFlow<ApplicationManagerModel>
}

class ApplicationManagerModelHolderImpl :
  ApplicationManagerModelHolder,
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  override val model = MutableStateFlow(ApplicationManagerModel())

  /** Hands every new model to the projects' dominating tools, then calls [onChange]. */
  fun observe(
    scope: CoroutineScope,
    applicationManager: ApplicationManager,
    projectsManager: ProjectsManagerImpl,
    onChange: () -> Unit
  ) = scope.launch {
    // StateFlow skips values equal to the last one and conflates, so a slow collector sees only
    // the newest model.
    model.collect {
      // The dominating items are set before [onChange] runs, so it sees them.
      projectsManager.setLocalDominatingItems(it.localEntries)
      onChange()
    }
  }
}
