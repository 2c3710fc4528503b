package compose.views.settings.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEventType

import compose.ApplicationWindow

import java.awt.Frame
import java.awt.event.WindowListener

/**
 * Undoes what the search input registered on the window: the key action stored under
 * KeyEventType.Unknown and the listener held in windowListener, so none outlive the
 * composition.
 */
internal fun searchInputDisposable(applicationWindow: ApplicationWindow, windowListener: MutableState<Any?>): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            applicationWindow.defaultKeyAction.remove(KeyEventType.Unknown)
            val window: Frame? = applicationWindow.window
            // Skipped when the window is null; a null delegate value is passed through as a null
            // listener.
            window?.removeWindowListener(windowListener.value as WindowListener?)
        }
    }
}
