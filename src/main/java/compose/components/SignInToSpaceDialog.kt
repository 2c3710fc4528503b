/*
 * A sign-in dialog whose progress lives in three remembered states: the typed url, an error
 * message, and a code that stays null until a sign-in by code has connected. The buttons call
 * signIn, which connects the Space service. The account provider's auth events are collected while
 * the dialog is shown, and each one either closes it or puts its message into error.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.DialogProperties
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.services.SPACE_SERVICE_ID
import jewel.Button
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch

/**
 * Asks for the URL of a Space organization, checks it and opens its sign-in page in the browser. With code, it then
 * asks for the code that the sign-in page hands over when its callback cannot reach the app. Closes once signed in.
 */
@Composable
fun SignInToSpaceDialog(
    signInWithBrowser: (FusEnums.UIGenerator) -> Unit,
    signInWithCode: (FusEnums.UIGenerator) -> Unit,
    onClose: () -> Unit,
) {
    val i18n = LocalI18n.current
    val serviceManager = LocalServiceManager.current
    val provider = LocalAccountManager.current.space
    val scope = rememberCoroutineScope()
    // Read through updated state so the long-running collector below calls the current onClose,
    // not the one from the first composition.
    val close by rememberUpdatedState(onClose)
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<String?>(null) }

    // Keyed on the provider, so the collection restarts only when another provider comes in. It is
    // cancelled when the dialog leaves the composition.
    LaunchedEffect(provider) {
        provider.authEvent.collect {
            if (it is AuthEvent.LoggedIn) close() else if (it is AuthEvent.LoginFailed) error = it.message
        }
    }

    // Reports the sign-in kind as a mouse action, clears any old error, then connects. A failed
    // URL check leaves code null, so the dialog stays on the URL step and shows the exception
    // message.
    fun signIn(byCode: Boolean) = scope.launch {
        (if (byCode) signInWithCode else signInWithBrowser)(FusEnums.UIGenerator.MOUSE)
        error = null
        try {
            serviceManager.connect(SPACE_SERVICE_ID, SpaceServiceConfig(url))
            // An empty string rather than null adds the code field and swaps the two sign-in
            // buttons for a single Sign in button. That button stays disabled until some code is
            // typed.
            if (byCode) code = ""
        } catch (e: InvalidUrlException) {
            error = e.message
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(i18n.tr("Sign in to Space")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
                Input(url, { url = it }, label = i18n.tr("Organization URL"))
                code?.let { Input(it, { code = it }, label = i18n.tr("Code from the sign-in page")) }
                error?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = {
            Column(verticalArrangement = Arrangement.spacedBy(1.unit), horizontalAlignment = Alignment.End) {
                Button(i18n.tr("Cancel"), onClose)
                if (code == null) {
                    Button(i18n.tr("Sign in with code"), { signIn(true) }, enabled = url.isNotBlank())
                    Button(
                        i18n.tr("Sign in with browser"),
                        { signIn(false) },
                        enabled = url.isNotBlank(),
                        isDefault = true
                    )
                } else {
                    // The pasted code has its surrounding spaces trimmed before the provider
                    // completes the login.
                    Button(
                        i18n.tr("Sign in"),
                        { scope.launch { provider.completeLogin(code!!.trim()) } },
                        enabled = code!!.isNotBlank(),
                        isDefault = true
                    )
                }
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}
