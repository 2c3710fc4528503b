package compose.views

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Accepts the proposed config once an account of its server is signed in: [activeAccount] when it is one, or else
 * the one the browser login brings, its server trusted by the config's trust store meanwhile. A failed login leaves
 * the proposal open.
 */
suspend fun logIn(
    activeAccount: ToolboxEnterpriseAccount?,
    provider: ToolboxEnterpriseAccountProvider,
    configManager: EnterpriseConfigManager,
    machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
    invitationManager: EnterpriseInvitationManager,
) {
    val config = machineConfig.config
    // A null active account also takes this branch, unless the config has no server URL. When the
    // account already belongs to the config's server, the config is accepted without a login.
    if (activeAccount?.serverUrl != config.tbeServerUrl) {
        // Whichever comes first, a matching active account or a login failure, decides the
        // outcome. Other events are ignored.
        val loggedIn = merge(
            provider.activeAccount.filter { it?.serverUrl == config.tbeServerUrl }.map { true },
            provider.authEvent.filterIsInstance<AuthEvent.LoginFailed>().map { false },
        )
        // Trust goes in before the login starts, so the login can reach the server.
        configManager.trustForLogin(config)
        provider.initiateLogin(config)
        // On failure the temporary trust is withdrawn and nothing is accepted.
        if (!loggedIn.first()) return configManager.trustForLogin(null)
    }
    configManager.accept(config)
    invitationManager.done()
}
