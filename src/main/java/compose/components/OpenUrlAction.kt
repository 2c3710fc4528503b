/*
 * Adapts the OS integration manager's openUrl into a String callback for link handlers.
 */
package compose.components

import com.jetbrains.toolbox.OSIntegrationManager

internal class OpenUrlAction(
    private val osIntegrationManager: OSIntegrationManager
) : (String) -> Unit {
    override fun invoke(url: String) {
        osIntegrationManager.openUrl(url)
    }
}
