package compose.navigation

import com.jetbrains.toolbox.Tab
import kotlinx.coroutines.flow.StateFlow
import navigation.Screen

/**
 * current and previousScreen are StateFlows, so observers always have a latest value.
 */
interface Navigator {
    val current: StateFlow<Screen>
    /** The screen back() returns to, null on the last one. */
    val previousScreen: StateFlow<Screen?>
    /** The tab shown on Screen.Main. */
    val mainPageTab: Tab

    fun navigate(screen: Screen)
    /**
     * Leaves the current screen unless it is the last one or, without force, disallows navigation; returns whether it
     * left.
     */
    fun back(force: Boolean = false): Boolean
    fun changeTab(tab: Tab)
}
