package compose.components.form

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import compose.components.decorations.defaultTween
import kotlinx.coroutines.delay

/** Settings fields that another screen can open Settings at. */
enum class FormFields(val readableName: String) {
    None("None"),
    Account("Account"),
    Proxy("Proxy"),
    ShellScripts("Shell scripts"),
}

/** A request to show [field]; it is shown once, however often the field is composed again. */
class HighlightedFormField(val field: FormFields) {
    /**
     * Set once the scroll and flash have started. The same request never runs again, so a new
     * highlight needs a new instance.
     */
    internal var shown = false
}

/**
 * Null means no field is highlighted.
 */
val LocalHighlightedFormField = staticCompositionLocalOf<HighlightedFormField?> { null }

/** Marks this element as [field]: while it is the highlighted field, it is scrolled into view and flashes once. */
fun Modifier.formField(field: FormFields): Modifier = composed {
    val highlighted = LocalHighlightedFormField.current
    val requester = remember { BringIntoViewRequester() }
    val glow = remember { Animatable(0f) }
    val color = MaterialTheme.colors.primary
    // Only the matching element launches the effect; the others draw with a glow of 0.
    if (highlighted != null && highlighted.field == field) {
        // Keyed on the request, so a new HighlightedFormField restarts it and a recomposition with
        // the same one does not.
        LaunchedEffect(highlighted) {
            // Stops a second run when the element leaves and re-enters composition.
            if (highlighted.shown) return@LaunchedEffect
            highlighted.shown = true
            // Lets an expanding section lay out first.
            delay(300)
            requester.bringIntoView()
            // Rises to 20% primary over 250 ms, holds 800 ms, then fades over 600 ms.
            glow.animateTo(.2f, defaultTween())
            delay(800)
            glow.animateTo(0f, tween(600))
        }
    }
    // Always applied, so the requester is attached and the glow layer exists whether or not this
    // field is highlighted.
    bringIntoViewRequester(requester).drawBehind { drawRect(color.copy(alpha = glow.value)) }
}
