/*
 * Lays out a caption over a zebra row of buttons, one per form field; each button opens Settings
 * with its own field highlighted, through GoToSettingsAction.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.form.FormFields
import compose.components.layout.HorizontalZebra
import jewel.Button
import jewel.unit
import navigation.LocalNavigator

@Composable
internal fun RowScope.GoToSettingsButtons() {
    val navigator = LocalNavigator.current
    Column {
        Text("Go to Settings field:")
        Spacer(Modifier.height(1.unit))
        HorizontalZebra(space = 1.unit) {
            // The None entry is filtered out, so it never gets a button. The navigator is read
            // once here and shared by every action.
            FormFields.values().filterNot { it == FormFields.None }
                .map { Button(it.readableName, onClick = GoToSettingsAction(navigator, it)) }
        }
    }
}
