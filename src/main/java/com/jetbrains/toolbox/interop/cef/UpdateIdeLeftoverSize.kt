/*
 * Refreshes the IDE leftover size, passing the whole model plus the OS integration manager instead
 * of just the model's local entries.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.OSIntegrationManager

suspend fun updateIdeLeftoverSize(
    diskUsage: ApplicationDiskUsageImpl,
    model: ApplicationManagerModel,
    osIntegrationManager: OSIntegrationManager
) {
    diskUsage.updateIDELeftoverSize(
        model,
        osIntegrationManager
    )
}
