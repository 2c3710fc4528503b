/*
 * Offers a pending update to a running IDE on its local server's update-notification path and,
 * once the IDE accepts, records a usage counter and starts updating that channel. The request
 * carries only the target build and version taken from update.remoteItem. A null response ends the
 * call with no action. The accepted branch runs in a coroutine launched on applicationManager, so
 * the send returns without waiting for the update.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeUpdateAvailableNotification(
    val applicationManager: ApplicationManager,
    local: LocalFeedItem,
    val update: InstallItem,
    val statisticsManager: StatisticsManager
) : IdeNotification(local) {

    /**
     * Two offers for the same local install but different target remote items are unequal. Keeping
     * the base hashCode stays consistent, because objects equal here are also equal under super.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override suspend fun doSendNotificationAndWait() {

        val actual = update.remoteItem

        val intellijApiNotification = IntelliJApiUpdateNotification(
            build = actual.build,
            version = actual.version
        )

        val response = postNotificationToIntelliJServer(
            local = local,
            path = "update-notification",
            data = intellijApiNotification
        ) ?: return

        // Any status other than exactly "accepted" is treated as a decline.
        if (response.status == "accepted") {
            applicationManager.launch {
                val channel = local.channelId
                val type = local.applicationType

                statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
                    action = "update"
                    tool = type
                    from = local.build
                    to = actual.build
                }

                Logger.info("Starting update of $type $channel after confirmation from IDE")
                // The update is addressed by type and channel alone, not by the remote item
                // offered above.
                applicationManager.updateApplication(type, channel)
            }
        } else
            Logger.info("Update of ${local.applicationType} ${local.channelId} declined from IDE")
    }

    override fun toString(): String {
        return "IntelliJUpdateAvailableNotification(${local.channelId} - ${local.feedItem.name} - ${local.feedItem.build} => ${local.feedItem.presentableFullNameAndVersionAndBuild}, ${update.remoteItem.build})"
    }
}
