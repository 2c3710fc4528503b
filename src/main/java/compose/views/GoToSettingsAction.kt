/*
 * Click callback that opens the Settings screen and passes the given form field as the one to
 * highlight there.
 */
package compose.views

import compose.components.form.FormFields
import compose.navigation.Navigator
import navigation.Screen

internal class GoToSettingsAction(
    private val navigator: Navigator,
    private val formField: FormFields
) : () -> Unit {
    override fun invoke() {
        navigator.navigate(
            Screen.Settings(
                initialHighlightedField = formField
            )
        )
    }
}
