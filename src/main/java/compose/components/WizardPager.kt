package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import compose.jewel.cursor
import jewel.unit

/**
 * One dot per page of [count]; the dot of [selectedIndex] is lit, and with [gradual] the dots before it too, as
 * progress. With [onSelect] a dot is a button to its page.
 */
@Composable
fun WizardPager(selectedIndex: Int, count: Int, gradual: Boolean = true, onSelect: ((Int) -> Unit)? = null) {
    val colors = MaterialTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
        // A negative selectedIndex lights no dot; one at or past count lights every dot when
        // gradual, and none otherwise.
        repeat(count) { index ->
            val lit = index == selectedIndex || gradual && index < selectedIndex
            Box(
                Modifier.size(1.unit)
                    .background(if (lit) colors.primary else colors.onSurface.copy(alpha = 0.25f), CircleShape)
                    .then(
                        if (onSelect == null) Modifier
                        else Modifier.clickable { onSelect(index) }.cursor(PointerIcon.Hand)
                    ),
            )
        }
    }
}
