/*
 * Launches the chosen tool to clone a project's repository, passing a checkout URL built from the
 * project's VCS data.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import org.tinylog.kotlin.Logger

internal suspend fun startCloneCheckout(
  project: ApplicationManagerModelProjectEntry.ProjectJson,
  applicationManager: ApplicationManager,
  item: ToolEntryForCloning
) {
  // Only the first VCS entry is used; with none, an error is logged and nothing is launched.
  val spaceVcsInfo = project.vcsInfo.firstOrNull() ?: run {
    Logger.error("No VCS info for project ${project.name}")
    return
  }
  applicationManager.startApplication(
    item.applicationIdAndChannel.applicationId, item.applicationIdAndChannel.channelId,
    listOf(
      "jetbrains://idea/checkout/git?checkout.repo=${spaceVcsInfo.getRemoteUrl()}&idea.required.plugins.id=Git4Idea"
    )
  )
}
