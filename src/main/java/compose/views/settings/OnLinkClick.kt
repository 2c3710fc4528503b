/*
 * Makes a link handler that ignores the clicked address. It logs a mouse open on the self-settings
 * counter, then navigates to the third-party screen.
 */
package compose.views.settings

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

/** The footer's "open-source software" link: opens the third-party list. */
internal fun onLinkClick(statisticsManager: StatisticsManager, navigator: Navigator): (String) -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    navigator.navigate(Screen.ThirdParty)
}
