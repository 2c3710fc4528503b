/*
 * Shows a labelled WizardPager with two link buttons that step its selected index back and
 * forward. The index lives in remembered state, so each click writes a new value and the pager
 * recomposes with it, clamped to the range 0 to count - 1.
 */
package compose.views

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

object GradualPagerField {
    // Content of a Field row; the row scope itself is not used.
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // Ten pages, so valid indices run from 0 to 9.
        val count = 10
        // Remembered so the index survives recomposition, starting on the first page.
        val selectedIndexState = remember { mutableStateOf(0) }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Label(
                "Gradual:"
            )
            Spacer(
                Modifier.width(1.unit)
            )
            WizardPager(
                selectedIndexState.value,
                count
            )
            Spacer(
                Modifier.width(2.unit)
            )
            LinkButton(
                "<",
                {

                    // From 0 this yields -1, which is raised back to 0, so "<" does nothing on the
                    // first page.
                    selectedIndexState.value = (selectedIndexState.value - 1).coerceAtLeast(
                        0
                    );
                }
            )
            Spacer(
                Modifier.width(1.unit)
            )
            LinkButton(
                ">",
                {

                    // From 9 this yields 10, which is lowered back to 9, so ">" stops on the last
                    // page.
                    selectedIndexState.value = (selectedIndexState.value + 1).coerceAtMost(
                        count - 1
                    );
                }
            );
        }
    }
}
