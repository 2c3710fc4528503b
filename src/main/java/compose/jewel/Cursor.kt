package compose.jewel

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** Shows [icon] under the pointer while [enabled]. */
fun Modifier.cursor(icon: PointerIcon, enabled: Boolean = true) = if (enabled) pointerHoverIcon(icon) else this
