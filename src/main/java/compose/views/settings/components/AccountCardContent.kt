/*
 * Renders the JetBrains Account card for settings, showing the signed-in account or a "Not logged
 * in" card with a login button. AccountCard reads the account provider, localizer and statistics
 * manager from composition locals and collects the active account and account list as state. It
 * then builds the private AccountCardContent inside AnimatedVisibility. Every button and link logs
 * a usage counter before asking the provider to log out, switch account or start a login.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Avatar
import compose.components.Link
import compose.components.layout.Card
import jewel.Button
import jewel.unit
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * Holds the values from one composition of AccountCard, so a new instance is built on each
 * recomposition. The invoke operator lets it be called like a composable with the animation scope.
 */
private data class AccountCardContent(
    private val activeAccount: JetBrainsAccount?,
    private val cardModifier: Modifier,
    private val i18n: Localizer,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val accounts: List<JetBrainsAccount>,
) {
    @Composable
    operator fun invoke(
        visibilityScope: AnimatedVisibilityScope,
    ) {
        // Renders nothing while there is no active account, including any frame AnimatedVisibility
        // composes while hiding the card.
        activeAccount ?: return

        val accountText = activeAccount.email
        val accountNameText = activeAccount.fullName.ifEmpty { accountText }

        Card(
            accountNameText,
            accountText,
            cardModifier,
            icon = {
                Avatar(
                    text = accountNameText,
                    content = accountText,
                )
            },
            actions = {
                Button(
                    text = i18n.tr("Log out"),
                    onClick = {
                        jba.launch {
                            // Logging runs inside the provider's coroutine, just before the logout
                            // request.
                            statisticsManager.logger.log(
                                Fus.Counters.UI.jetBrainsAccount,
                                FusEnums.UIAction.LOGOUT,
                                FusEnums.UIGenerator.MOUSE,
                            )
                            // Uses the id captured in this instance, so it logs out the account
                            // that was active when this card was composed.
                            jba.logout(activeAccount.id)
                        }
                    }
                )
            },
            content = {
                // One switch link per signed-in account other than the active one
                accounts.filter { it.id != activeAccount.id }.forEach { account ->
                    Link(
                        text = i18n.tra("Switch to {{account}}", "account" to account.email),
                        modifier = Modifier.padding(bottom = 1.unit),
                        onClick = {
                            statisticsManager.logger.log(
                                Fus.Counters.UI.jetBrainsAccount,
                                FusEnums.UIAction.SWITCH,
                                FusEnums.UIGenerator.MOUSE,
                            )
                            jba.launchWithSession {
                                // Unlike the other actions, the counter here is logged
                                // synchronously in onClick, and only the switch itself runs in the
                                // session-scoped launch.
                                jba.switchAccount(account.id)
                            }
                        },
                    )
                }
                Link(
                    text = i18n.tr("Sign in to another account"),
                    onClick = {
                        jba.launch {
                            statisticsManager.logger.log(
                                Fus.Counters.UI.jetBrainsAccount,
                                FusEnums.UIAction.LOGIN,
                                FusEnums.UIGenerator.MOUSE,
                            )
                            // Same login flow as the Log in button shown when no account is
                            // active.
                            jba.initiateLogin()
                        }
                    },
                    solid = true,
                )
            }
        )
    }
}

/**
 * The JetBrains Account: the signed-in account's card, or a Log in button; [onLoginCanceled] hears of a failed login.
 */
@Composable
fun AccountCard(modifier: Modifier, onLoginCanceled: () -> Unit) {
    val jba = LocalAccountManager.current.jba
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val active = jba.activeAccount.collectAsState().value
    val accounts = jba.accounts.collectAsState().value
    // Collects for as long as AccountCard stays composed and restarts if the provider instance
    // changes. Only LoginFailed events reach onLoginCanceled.
    LaunchedEffect(jba) { jba.authEvent.filterIsInstance<AuthEvent.LoginFailed>().collect { onLoginCanceled() } }
    // The signed-in card animates in and out as the active account changes from null to non-null
    // and back.
    AnimatedVisibility(active != null) {
        AccountCardContent(active, modifier, i18n, jba, statisticsManager, accounts)(this)
    }
    // This card sits outside AnimatedVisibility, so it appears and disappears without animation.
    if (active == null) {
        Card(i18n.tr("JetBrains Account"), i18n.tr("Not logged in"), modifier, actions = {
            Button(i18n.tr("Log in…"), {
                // The click only starts a coroutine on the provider, and both logging and login
                // happen there.
                jba.launch {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    jba.initiateLogin()
                }
            })
        })
    }
}
