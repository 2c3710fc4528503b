/*
 * Shows an onboarding link and a Reset checkbox that share one remembered boolean. The checkbox
 * callback writes it, and the link's action reads it when clicked. Also defines the isChecked
 * alias.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import compose.components.LinkButton
import jewel.Checkbox
import jewel.unit
import navigation.LocalNavigator

@Composable
internal fun RowScope.OnboardingDemoRow() {
    val navigator = LocalNavigator.current
    val onboardingManager = LocalOnboardingManager.current
    // Remembered so the flag survives recomposition. It starts unchecked, so a click does not
    // reset unless the box is ticked.
    val resetState = remember { mutableStateOf(false) }
    LinkButton("Onboarding demo", OnboardingDemoAction(onboardingManager, navigator, resetState))
    Spacer(Modifier.width(3.unit))
    // The callback is remembered and keyed on resetState, so a new instance is built only when
    // that state object changes.
    Checkbox("Reset", resetState.isChecked, remember(resetState) { ResetCheckedChange(resetState) })
}

/**
 * Inline alias for value, used by the click actions in this package.
 */
internal inline var MutableState<Boolean>.isChecked: Boolean
    get() = value
    set(value) {
        this.value = value
    }
