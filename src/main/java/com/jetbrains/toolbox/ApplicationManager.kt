/*
 * Declares the contract for managing installed tools. Two StateFlows publish the current model and
 * the update-check status, and the functions act on one application, usually addressed by id and
 * channel, or on all of them. Because it extends CoroutineScope, an implementation also carries
 * the coroutine context for its work.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationManager : CoroutineScope {
  /**
   * A StateFlow always holds a value, so a new collector receives the latest model at once.
   */
  val state: StateFlow<ModelJson>
  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

  suspend fun openProject(action: String, link: OpenItem, openItems: List<OpenItem>)
  suspend fun activateApplication(id: String, channel: String, feedItem: ToolOpenItem.FeedItem?)
  /**
   * Takes a build rather than a channel, and wraps the installed LocalFeedItem in a Result.
   */
  suspend fun installApplication(id: String, build: String): Result<LocalFeedItem>
  suspend fun uninstallApplication(id: String, channel: String)
  suspend fun downgradeApplication(id: String, channel: String)
  suspend fun rollbackApplication(id: String, channel: String)
  suspend fun skipDefaultUpdateItem(id: String, channel: String)
  suspend fun updateApplication(id: String, channel: String)
  suspend fun updateLocalApplication(id: String, channel: String)
  suspend fun updateAllInstalledApplications()
  suspend fun acceptLicenseAgreement(agreement: LicenseAgreement)
  /**
   * This is the only operation here that is not a suspend function, so it can be called outside a
   * coroutine.
   */
  fun declineLicenseAgreement(agreement: LicenseAgreement)
  suspend fun purgeOldVersions(all: Boolean)

  suspend fun saveChannelSettings(appId: String, channelName: String, settings: ChannelSettings)
  suspend fun applySettingsModel(appId: String, channel: String, settings: ToolSettingsModel)
  suspend fun openUserVmOptionsFile(appId: String, channel: String, osIntegration: OSIntegrationManager)

  suspend fun reorderTools(appIdsOrder: MutableList<ApplicationIdAndChannel>, channel: String)
  suspend fun updateToolsInstallLocation(value: String)

  suspend fun startApplication(id: String, channel: String, args: List<String>)
}
