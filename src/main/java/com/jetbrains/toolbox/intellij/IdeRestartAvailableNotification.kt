/*
 * Offers a restart to a running IDE through its local server and, if the IDE accepts, waits for
 * that IDE's process to exit and then launches the same install again. doSendNotificationAndWait
 * builds the request from the remote feed item's build and version and posts it with
 * postNotificationToIntelliJServer from IdeNotification. A null result ends the call with no
 * action. The follow-up work runs in a coroutine launched on applicationManager, so the send
 * returns once the IDE has answered, without waiting for the restart.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeRestartAvailableNotification(
    val applicationManager: ApplicationManager,
    local: LocalFeedItem,
    val actual: RemoteFeedItem,
    val statisticsManager: StatisticsManager
) : IdeNotification(local) {

    override suspend fun doSendNotificationAndWait() {

        val intellijApiNotification = IntelliJApiUpdateNotification(
            build = actual.build,
            version = actual.version
        )

        val response = postNotificationToIntelliJServer(
            local = local,
            path = "restart-notification",
            data = intellijApiNotification
        ) ?: return

        // Only the exact status "accepted" starts the restart, and any other value is logged as a
        // decline.
        if (response.status == "accepted") {
            applicationManager.launch {
                statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
                    action = "restart"
                    tool = local.applicationType
                    from = local.build
                    to = actual.build
                }
                Logger.info("Waiting for ${response.pid} to exit and restarting ${local.applicationType} ${local.channelId}")
                // The wait is bounded by 10000 in the units of Processes.waitForPid, so activation
                // still runs if the old process outlives that limit.
                Processes.waitForPid(Pid(response.pid), 10000, false)
                // Activation uses the local type and channel, so the install that was running is
                // the one reopened.
                applicationManager.activateApplication(local.applicationType, local.channelId, feedItem = null)
            }
        } else
            Logger.info("Restart of ${local.applicationType} ${local.channelId} declined from IDE")

    }

    override fun toString(): String {
        return "IntelliJRestartAvailableNotification(${local.toDebugMessage()})"
    }
}
