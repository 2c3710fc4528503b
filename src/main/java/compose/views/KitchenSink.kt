package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import components.layout.View
import jewel.Checkbox
import jewel.unit

@Composable
fun KitchenSink() {
    // View hosts every field from Controls.
    View {
        Controls()
    }
}

@Composable
private fun Field(
    padding: Dp = 1.unit,
    content: @Composable RowScope.() -> Unit
) {
    // Each row fills the width and starts its children at the top left; the vertical padding, one
    // unit by default, spaces rows apart.
    Row(Modifier.padding(vertical = padding).fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        content()
    }
}

@Composable
private fun Controls() {
    // Empty fields still take up vertical padding, so each adds a blank gap of two units.
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }

    // Held in remember, so the value survives recomposition; both checkboxes read this one state,
    // and only the enabled one writes it back.
    val checkboxState = remember { mutableStateOf(false) }
    Field { Checkbox("Checkbox", checkboxState.value, { checkboxState.value = it }) }
    // Shows the same state but cannot change it
    Field { Checkbox("Checkbox disabled", checkboxState.value, {}, enabled = false) }

    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
    Field { }
}
