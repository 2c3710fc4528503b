package views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import kotlinx.coroutines.launch

internal class JbaAuthenticationWarningClick(
    private val jba: JetBrainsAccountProvider,
    private val warningShown: MutableState<Boolean>,
) : (String) -> Unit {
    operator override fun invoke(url: String) {
        // Hides the warning before login starts, so it stays hidden even if login
        // never completes.
        warningShown.value = false
        // Login runs in the account provider's own scope, so this handler returns at once and the
        // click string is ignored.
        jba.launch {
            jba.initiateLogin()
        }
    }
}
