package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import jewel.unit

/**
 * Five tabs whose selection lives only in this composable; the tab list is rebuilt on every
 * recomposition.
 */
object TabSwitchDemo {
    // Content of a Field row; the row scope itself is not used.
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // Held in remember so the selected tab survives recomposition; starting at 0 selects the
        // first of the five tabs.
        val selectedIndexState = remember { mutableStateOf(0) }
        // An item's second argument is the badge shown beside its title, so "Tab 2" carries "7" and
        // "Tab 5" carries "2".
        TabSwitch(
            listOf(
                TabSwitchItemTitleImpl("Tab 1") {},
                TabSwitchItemTitleImpl("Tab 2", "7") {},
                TabSwitchItemTitleImpl("Tab 3") {},
                TabSwitchItemTitleImpl("Tab 4") {},
                TabSwitchItemTitleImpl("Tab 5", "2") {}
            ),
            selectedIndexState.value,
            { index: Int, _: FusEnums.UIGenerator ->

                selectedIndexState.value = index;
            },
            Modifier,
            0.unit
        )
    }
}
