/*
 * Steps through three translated title and text pages, with the page index kept by
 * rememberSaveable. Next advances a page, Back goes one page back, and the pager jumps straight to
 * the page it reports. On the last page the main button becomes "Get Started". It marks onboarding
 * finished, then goes to the user agreement if it is not yet accepted, or to the main screen if it
 * is.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import components.layout.View
import compose.components.WizardPager
import jewel.Button
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen

/**
 * Each pair is a title and a body text; both are used as translation keys.
 */
private val pages = listOf(
    "Welcome" to "Install, update and launch your development tools from one small window in the system tray.",
    "Tools" to "Pick a tool on the Tools tab to install it. Installed tools update themselves, and every tool keeps its own settings.",
    "Projects" to "The Projects tab lists the recent projects of your tools. Open one with a click, or type to search.",
)

/** The first-run pages; finishing them records it and moves on to the user agreement or the main screen. */
@Composable
fun Onboarding() {
    val onboardingManager = LocalOnboardingManager.current
    val agreementManager = LocalEndUserAgreementManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Saveable, so the current page survives recreation of the state.
    var page by rememberSaveable { mutableStateOf(0) }
    val last = page == pages.lastIndex
    View(showBackButton = false, button = {
        Row {
            Button(i18n.tr(if (last) "Get Started" else "Next"), {
                // Advancing happens only below the last index, so page never leaves the list.
                if (!last) page++
                else {
                    // Finishing is recorded before navigating, and the agreement is checked at the
                    // time of the click.
                    onboardingManager.finish()
                    navigator.navigate(if (agreementManager.accepted) Screen.Main else Screen.EndUserAgreement)
                }
            }, isDefault = true)
            // The Back button appears only from the second page on, so page cannot drop below 0.
            if (page > 0) {
                Spacer(Modifier.width(1.unit))
                Button(i18n.tr("Back"), { page-- })
            }
        }
    }) {
        // Relies on page staying within 0 to lastIndex.
        val (title, text) = pages[page]
        Text(i18n.tr(title), style = MaterialTheme.typography.h6)
        Spacer(Modifier.height(1.unit))
        Text(i18n.tr(text))
        Spacer(Modifier.height(2.unit))
        // The pager gets the current index and the page count, and its callback sets the page
        // directly.
        WizardPager(page, pages.size) { page = it }
    }
}
