/*
 * Shows the user agreement, read from a classpath resource, as simple HTML. The screen has two
 * buttons. Accept records acceptance with the agreement manager and opens the main screen. Decline
 * starts a graceful exit, passing the statistics manager and a reason.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.exitGracefully
import components.layout.View
import compose.jewel.SimpleHtmlView
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

/** The user agreement shown before the first use: accepting opens the main screen, declining quits. */
@Composable
fun EndUserAgreement() {
    val manager = LocalEndUserAgreementManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // Read once per composition. A missing resource gives an empty string, so only the buttons
    // show.
    val text = remember {
        Thread.currentThread().contextClassLoader.getResource("user-agreement.html")?.readText().orEmpty()
    }
    // No back button is shown, so the user can only accept or decline.
    View(showBackButton = false, button = {
        Row {
            Button(i18n.tr("Accept"), {
                // Acceptance is recorded before the main screen is opened.
                manager.accept()
                navigator.navigate(Screen.Main)
            }, isDefault = true)
            Spacer(Modifier.width(1.unit))
            Button(
                i18n.tr("Decline and Quit"),
                { scope.launch { exitGracefully(statisticsManager, "user agreement declined") } }
            )
        }
    }) {
        SimpleHtmlView(text)
    }
}
