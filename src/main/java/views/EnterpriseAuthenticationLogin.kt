/*
 * Starts an enterprise login through the account provider, passing the machine configuration
 * captured at construction.
 */
package views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the suspend function type, so an instance can be handed wherever that callback type
 * is expected.
 */
internal class EnterpriseAuthenticationLogin(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig,
) : suspend (CoroutineScope) -> Unit {
    /**
     * @see [ToolboxEnterpriseAccountProvider.initiateLogin]
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        enterpriseAccountProvider.initiateLogin(actualConfig)
    }
}
