/*
 * Enforces an enterprise minimum app version. From construction it follows the config manager's
 * non-null configs, and for each one it fetches the server's minimum version over a download
 * session and compares it with the running build. An older build triggers a refresh, then a
 * snackbar that either only reports the minimum or offers an update, which runs forced when the
 * user accepts. collectLatest cancels a check still in progress when a newer config arrives.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.getSession
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * With a config in force, asks its server for the oldest app version it allows; an older app is told so, with an
 * update offered when there is one.
 */
class EnterpriseAppVersionChecker(
  enterpriseConfigManager: EnterpriseConfigManager,
  private val downloadManager: DownloadManager,
  private val refresher: ApplicationsRefresher,
  private val updateManager: UpdateManager,
  private val snackbarManager: SnackbarManager,
) {
  init {
    // The collector is launched in the config manager's own coroutine scope.
    enterpriseConfigManager.launch {
      enterpriseConfigManager.solidConfig.filterNotNull().collectLatest(::check)
    }
  }

  private suspend fun check(config: TbeMachineConfig) {
    // Any failure, such as a non-Downloaded result or bad JSON, is logged and ends this check.
    // Cancellation is rethrown so collectLatest can stop it.
    val minimum = try {
      withContext(downloadManager.createSession()) { minimumVersion(config) }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Logger.warn(e, "Failed to read the minimum app version from ${config.tbeServerUrl}")
      null
    } ?: return
    // Equal versions pass: a running 2.3 against a minimum of 2.3.0 compares equal, and no
    // snackbar shows.
    if (Version(Build.version) >= Version(minimum)) return
    refresher.refresh()
    if (!updateManager.status.value.updateAvailable) {
      snackbarManager.showSnackbar(SnackbarInfo.enterpriseMinimumSupportedVersionNoUpdate(config.companyName, minimum))
    }
    else if (
      snackbarManager.showSnackbar(SnackbarInfo.enterpriseMinimumSupportedVersion(config.companyName, minimum)) == true
    ) {
      updateManager.update(force = true)
    }
  }

  private suspend fun minimumVersion(config: TbeMachineConfig): String? {
    val (result, bytes) = coroutineContext.getSession()
      .getAsync("${config.tbeServerUrl}/api/toolbox/minimum-version", 1L shl 16)
    if (result != DownloadResult.Downloaded) error("$result")
    // A missing minimumVersion key gives null, and check then returns quietly. A body that is not
    // a JSON object throws from jsonObject, and check logs it.
    return Json.parseToJsonElement(bytes.decodeToString()).jsonObject["minimumVersion"]?.jsonPrimitive?.content
  }
}
