package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.Loader

/** Blocks the window with a spinner and [message] while a long action runs. */
@Composable
fun ModalAction(message: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // Centred in a box that fills all the space it is given.
    Loader(message)
}
