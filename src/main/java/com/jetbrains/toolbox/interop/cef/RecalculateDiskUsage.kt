package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerModel

/**
 * Recomputes disk usage from the model's local entries only, suspending until the calculation
 * returns.
 */
suspend fun recalculateDiskUsage(
    diskUsage: ApplicationDiskUsageImpl,
    model: ApplicationManagerModel
) {
    diskUsage.recalculateSize(model.localEntries)
}
