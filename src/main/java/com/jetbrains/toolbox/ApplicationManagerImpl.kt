package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

class ApplicationManagerImpl {
  companion object {
    /** The installed tools that take over the projects of [applicationType]. */
    fun findDominatingActivationItem(localItems: List<ApplicationManagerModelLocalEntry>, applicationType: String) =
      localItems.filter { applicationType in it.localItem.feedItem.activation?.dominates.orEmpty() }
  }
}
