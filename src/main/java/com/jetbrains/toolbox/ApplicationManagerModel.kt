package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/** Installed tools and tools on offer, one entry per channel and per tool; compared by value to spot changes. */
data class ApplicationManagerModel(
  val localEntries: List<ApplicationManagerModelLocalEntry> = emptyList(),
  val remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList(),
)
