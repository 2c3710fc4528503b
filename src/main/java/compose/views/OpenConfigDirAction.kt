/*
 * Click handler that first records a SHOW action from the mouse in usage statistics, then logs a
 * debug line, and finally has osIntegrationManager open configDir.
 */
package compose.views

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class OpenConfigDirAction(
    private val statisticsManager: StatisticsManager,
    private val configDir: String,
    private val localScope: CoroutineScope,
    private val osIntegrationManager: OSIntegrationManager,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.SHOW
            generator = FusEnums.UIGenerator.MOUSE
        }
        Logger.debug("Opening file manager for $configDir")

        // Launching on Dispatchers.IO moves the openPath call off the caller's thread, so invoke
        // returns without waiting for it.
        localScope.launch(Dispatchers.IO) {
            osIntegrationManager.openPath(configDir)
        }
    }
}
