package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.isToolbox
import com.jetbrains.toolbox.queryValue
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Proposes an enterprise config the user has not accepted: the machine config found at start, or the one of the
 * server named by `jetbrains://toolbox/enterprise?url=<server>`.
 */
class EnterpriseInvitationManagerImpl(
  @Suppress("UNUSED_PARAMETER") selfSettingsManager: SettingsManager,
  private val enterpriseConfigManager: EnterpriseConfigManagerImpl,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
) : EnterpriseInvitationManager, ProtocolHandler {
  init {
    // Runs on the config manager's Default-dispatcher scope, so reading the file does not hold up
    // construction.
    enterpriseConfigManager.launch {
      val candidate = enterpriseConfigManager.machineConfig()
      // A config that equals the accepted one is not proposed again; with none accepted, any
      // readable machine config is proposed.
      if (candidate != null && enterpriseConfigManager.solidConfig.value != candidate) propose(candidate)
    }
  }

  private fun propose(config: TbeMachineConfig) {
    // Overwrites whatever modal is currently shown.
    uiGlobalState.state.value = UIModalState.CandidateEnterpriseConfig(ToolboxEnterpriseMachineConfigSuggestion(config))
  }

  override fun done() {
    // update retries until the compare-and-set succeeds, so a modal set by someone else in between
    // is not lost.
    uiGlobalState.state.update { if (it is UIModalState.CandidateEnterpriseConfig) UIModalState.Normal else it }
  }

  override suspend fun handle(url: URI): Boolean {
    if (!url.isToolbox("enterprise")) return false
    // A URL without `url` is not claimed, just like a non-enterprise URL.
    val serverUrl = url.queryValue("url") ?: return false
    try {
      propose(enterpriseConfigManager.fetchMachineConfig(serverUrl))
    }
    catch (e: CancellationException) {
      // Rethrown so that cancellation is not reported to the user as a failure to join.
      throw e
    }
    catch (e: Exception) {
      Logger.warn(e, "Failed to read the enterprise config of $serverUrl")
      notifications.showInfoMessage(i18n.tra("Failed to join {{server}}", "server" to serverUrl))
    }
    // True even after a failure, because this handler owned the URL and already told the user.
    return true
  }
}
