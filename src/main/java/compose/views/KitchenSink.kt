/*
 * Shows a set of demo controls inside View, one row per Field call, each row full width with a
 * small vertical gap. Controls keeps its interactive state with remember (page index, dialog
 * visibility, snackbar text-only flag, checkbox value) and hands each state holder to the matching
 * handler, so events write the state and the rows recompose.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import components.layout.View
import compose.components.Dialog
import compose.components.LinkButton
import compose.components.WizardPager
import jewel.Button
import jewel.Checkbox
import jewel.unit

@Composable
fun KitchenSink() {
    View {
        Controls()
    }
}

@Composable
private fun Field(
    padding: Dp = 1.unit,
    content: @Composable RowScope.() -> Unit
) {
    // Padding is vertical only, 1.unit above and below by default, and children pack from the left
    // with their tops aligned.
    Row(Modifier.padding(vertical = padding).fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        content()
    }
}

@Composable
private fun Controls() {
    Field {
        Button("Button", NoOpAction)
        Spacer(Modifier.width(1.unit))
        Button("Button default", NoOpAction, isDefault = true)
    }
    Field { DangerButtonDemo() }
    Field { TabSwitchDemo(this) }
    Field { GradualPagerField(this) }
    Field(content = arbitraryPagerField)
    Field {
        // The index starts at 0 of 5 pages, and one holder feeds both the pager and the link
        // button, so both act on the same page.
        val selected = remember { mutableStateOf(0) }
        WizardPager(selected.value, 5, onSelect = SelectPageAction(selected))
        Spacer(Modifier.width(2.unit))
        LinkButton("<", PreviousPageAction(selected))
    }
    Field {
        val dialogVisible = remember { mutableStateOf(false) }
        Button("Show dialog", showDialogHandler(dialogVisible))
        // The Dialog is composed only while the flag is true, and both of its handlers get the
        // same holder that the button sets.
        if (dialogVisible.value) {
            Dialog(
                "Dialog message",
                "OK",
                dialogCloseHandler(dialogVisible),
                "Dialog title",
                "Cancel",
                dialogDismissHandler(dialogVisible)
            )
        }
    }
    Field {
        val textOnly = remember { mutableStateOf(false) }
        // The scope and the snackbar manager are read here during composition, together with the
        // checkbox flag.
        Button("Show snackbar", showSnackbarHandler(rememberCoroutineScope(), LocalSnackbarManager.current, textOnly))
        Spacer(Modifier.width(1.unit))
        Checkbox("Text only", textOnly.value, toggleCheckedHandler(textOnly))
    }

    // This state is declared outside Field so that both checkbox rows below read one value.
    val checkboxState = remember { mutableStateOf(false) }
    Field { Checkbox("Checkbox", checkboxState.value, { checkboxState.value = it }) }
    // Shows the same state but cannot change it
    Field { Checkbox("Checkbox disabled", checkboxState.value, {}, enabled = false) }
    Field { OnboardingDemoRow() }
    Field { GoToSettingsButtons() }
}
