package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.manager.StorageManager
import org.tinylog.kotlin.Logger

/** Loads the feed, rescans the installed builds and rebuilds the model. */
class ApplicationsRefresher(
  private val localApplications: LocalApplications,
  private val remoteApplications: RemoteApplicationsAccess,
  private val modelUpdater: ModelUpdater,
  applicationDataHolder: ApplicationManagerModelHolderImpl,
  storageManager: StorageManager,
  updateManager: UpdateManager,
  private val notifications: Notifications,
  spaceAccountProvider: SpaceAccountProvider,
) {
  /** False when the feed could not be loaded; the installed builds are rescanned either way. */
  suspend fun refresh(): Boolean {
    // A feed failure is logged and shown to the user but does not stop the rescan below, so the
    // installed builds are refreshed even offline.
    val loaded = try {
      remoteApplications.updateRemoteFeed()
      true
    } catch (e: Exception) {
      Logger.error(e, "Failed to update the feed")
      notifications.showInfoMessage("Failed to check for updates: ${e.message}")
      false
    }
    refreshInstalledApplications()
    return loaded
  }

  /**
   * The local feed is rescanned first, so the model is rebuilt from the builds just found on disk.
   */
  suspend fun refreshInstalledApplications() {
    localApplications.updateLocalFeed()
    modelUpdater.update()
  }

  fun updateModel() = modelUpdater.update()
}
