/*
 * Composable row entry that shows one button drawn in the danger style.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

@Composable
internal fun RowScope.DangerButtonDemo() {
    Button("Button default danger", DangerButtonAction, isDangerous = true)
}
