package compose.components

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import com.jetbrains.toolbox.fus.FusEnums
import jewel.Button

/**
 * A confirmation over the window: [messageTitle], [message], and the buttons [messageButton] and [messageDismiss].
 * The buttons report a mouse answer, Esc dismisses as a keyboard one.
 */
@Composable
fun Dialog(
    message: String,
    messageButton: String,
    messageButtonCallback: (FusEnums.UIGenerator) -> Unit,
    messageTitle: String,
    messageDismiss: String,
    messageDismissCallback: (FusEnums.UIGenerator) -> Unit,
) = AlertDialog(
    onDismissRequest = { messageDismissCallback(FusEnums.UIGenerator.KEYBOARD) },
    confirmButton = { Button(messageButton, { messageButtonCallback(FusEnums.UIGenerator.MOUSE) }, isDefault = true) },
    dismissButton = { Button(messageDismiss, { messageDismissCallback(FusEnums.UIGenerator.MOUSE) }) },
    title = { Text(messageTitle) },
    text = { Text(message) },
    properties = DialogProperties(dismissOnClickOutside = false),
)
