/*
 * Handles Fleet links: it opens an installed Fleet, or installs the newest offered build and opens
 * that. If nothing is offered even after one feed refresh, it informs the user and opens Fleet's
 * web page instead.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * `jetbrains://fleet/...` opens the installed Fleet with the URL, installing it first when the feed
 * offers it; when it does not, the user is told and Fleet's page opens in the browser.
 */
class FleetProtocolHandler(
  localApplications: LocalApplications,
  private val remoteApplications: RemoteApplications,
  private val pendingActions: ApplicationPendingActions,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
  private val fleetManager: FleetManager,
  applicationManager: ApplicationManager,
  private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {
  override suspend fun handle(url: URI): Boolean {
    // False means this handler does not take the URL. Every other path returns true, even when
    // Fleet is busy or its install fails.
    if (url.scheme != "jetbrains" || url.host != FLEET_ID) return false
    val installed = fleetManager.installed()
    if (installed != null) {
      // While an action on the installed Fleet is still running, the link is not opened and is not
      // queued.
      if (pendingActions.isUnderProgress(installed) != null)
        notifications.showInfoMessage("Fleet is busy; open the link again when it is done")
      else fleetManager.open(installed, url)
      return true
    }
    // A single feed refresh is tried before giving up, so a feed that was stale or not yet loaded
    // does not send the user to the browser.
    val offered = fleetManager.offered() ?: run {
      remoteApplications.updateRemoteFeed()
      fleetManager.offered()
    }
    if (offered == null) {
      notifications.showInfoMessage("Fleet is not offered here")
      osIntegrationManager.openUrl(FLEET_PAGE)
      return true
    }
    // The window is brought up before the install, which may take a while.
    uiGlobalState.showWindow()
    // Any exception from the install or from opening is logged and shown, so it does not leave the
    // handler.
    try {
      fleetManager.open(fleetManager.install(offered), url)
    } catch (e: Exception) {
      Logger.warn(e, "Fleet ${offered.build} was not installed")
      notifications.showInfoMessage("Fleet was not installed: ${e.message}")
    }
    return true
  }
}

private const val FLEET_PAGE = "https://links.example/fleet"
