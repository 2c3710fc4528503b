package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** The installed tools and the tools on offer, as last built. */
interface ApplicationManagerModelHolder {
  val model: StateFlow<ApplicationManagerModel>
}
