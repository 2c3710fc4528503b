package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.flow.StateFlow

/** Disk space the tools take beyond their active builds. */
interface ApplicationDiskUsage {
  val usage: StateFlow<DiskUsage>
  /** Settings and cache directories of IDE versions no longer installed. */
  val leftoverDirectories: StateFlow<List<LeftoverIDEDirectoryInfo>>
  suspend fun deleteLeftovers(application: LeftoverIDEDirectoryInfo.Companion.Application)
}
