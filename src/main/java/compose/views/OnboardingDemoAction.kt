/*
 * Opens the onboarding screen on click, calling the onboarding manager's reset first when the flag
 * is set.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.OnboardingManager
import compose.navigation.Navigator
import navigation.Screen

internal class OnboardingDemoAction(
    private val onboardingManager: OnboardingManager,
    private val navigator: Navigator,
    private val resetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is read at click time, not when the action is built, so later checkbox toggles
        // take effect.
        if (resetState.isChecked) onboardingManager.reset()
        navigator.navigate(Screen.Onboarding)
    }
}
