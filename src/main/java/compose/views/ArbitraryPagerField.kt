/*
 * Draws a row with a label, a ten-page pager and previous/next link buttons that all read and
 * write one remembered selected index, so picking in the pager or stepping with the buttons keeps
 * them in sync.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.LinkButton
import compose.components.WizardPager
import jewel.Label
import jewel.unit

internal val arbitraryPagerField: @Composable RowScope.() -> Unit = {
    val itemCount = 10
    val selected = remember { mutableStateOf(0) }

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label("Arbitrary:")

        Spacer(Modifier.width(1.unit))

        // The callback stores whatever index the pager reports.
        WizardPager(selected.value, itemCount, false) { selected.value = it }

        Spacer(Modifier.width(2.unit))

        // Steps back one page; coerceAtLeast(0) keeps page 0 in place instead of going to -1.
        LinkButton("<", { selected.value = (selected.value - 1).coerceAtLeast(0) })

        Spacer(Modifier.width(1.unit))

        // Next page, clamped to the last index
        LinkButton(">", { selected.value = (itemCount - 1).coerceAtMost(selected.value + 1) })
    }
}
