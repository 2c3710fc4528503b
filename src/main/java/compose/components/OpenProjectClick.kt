/*
 * Mouse click handler for launching a project: it sets the shared opening state to true before
 * delegating to openProject with the statistics manager, application manager, coroutine scope and
 * launch callback, and it tags the event as coming from the mouse.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

internal class OpenProjectClick(
    private val project: ApplicationManagerModelProjectEntry,
    private val openingState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val scope: CoroutineScope,
    private val onProjectLaunched: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openingState.value = true
        openProject(
            statisticsManager,
            applicationManager,
            scope,
            onProjectLaunched,
            project,
            FusEnums.UIGenerator.MOUSE,
        )
    }
}
