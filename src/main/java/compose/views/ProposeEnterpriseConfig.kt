/*
 * Renders the screen where the user accepts or declines a suggested enterprise machine
 * configuration. The screen shows the company name and logo, the server link and a disclaimer
 * about managed tools and collected usage data. The managers, localizer and layout direction come
 * from composition locals. The active enterprise account is collected as state, so the screen
 * recomposes whenever it changes. "Log in" starts a coroutine on the config manager that hands
 * `logIn` the account, managers and suggestion, while "Reject" and the back hotkey both only call
 * `invitationManager.done()`.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalEnterpriseInvitationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256

import components.layout.ViewTopSpacer
import components.layout.defaultViewContentPaddings

import compose.components.Link
import compose.components.TaggedText
import compose.components.form.ContextHelp
import compose.components.layout.VerticalZebra
import compose.jewel.HotkeyEffect
import compose.navigation.navigateBack

import jewel.Button
import jewel.ImageFromDataUrl
import jewel.Label
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.lock

import kotlinx.coroutines.launch

import java.security.cert.X509Certificate

import androidx.compose.material.LocalTextStyle

@Composable
fun ProposeEnterpriseConfig(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val configManager: EnterpriseConfigManager = LocalEnterpriseConfigManager.current
    val invitationManager: EnterpriseInvitationManager = LocalEnterpriseInvitationManager.current
    val accountManager: AccountManager = LocalAccountManager.current
    val i18n: Localizer = LocalI18n.current
    val layoutDirection: LayoutDirection = LocalLayoutDirection.current
    val osIntegrationManager: OSIntegrationManager = LocalOsIntegration.current
    val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider = accountManager.enterprise
    // `collectAsState` subscribes to the provider's flow, so this value, possibly null, is
    // whatever the flow held at the latest recomposition; the Log in lambda captures that
    // snapshot.
    val activeAccount: ToolboxEnterpriseAccount? = enterpriseAccountProvider.activeAccount
        .collectAsState().value

    // Going back ends the invitation the same way the Reject button does, so the two exits cannot
    // diverge.
    HotkeyEffect(hotkey = navigateBack) {
        invitationManager.done()
    }

    // Start and end padding are resolved against the current layout direction, so they swap sides
    // in right-to-left locales; top padding is zero because `ViewTopSpacer` sits at the top of
    // this column.
    Column(
        modifier = Modifier.fillMaxSize().padding(
            start = defaultViewContentPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = defaultViewContentPaddings.calculateEndPadding(layoutDirection),
            bottom = defaultViewContentPaddings.calculateBottomPadding(),
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewTopSpacer(MaterialTheme.colors.background)

        // Fills the remaining space and centres the whole block vertically and horizontally, with
        // 1 unit of space between each pair of children.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = i18n.tr("Welcome to Toolbox Enterprise"), style = MaterialTheme.typography.h6)
            // The empty string is the content description passed for the logo image.
            ImageFromDataUrl(
                machineConfig.config.companyLogoUrl,
                "",
                Modifier.size(16.unit)
            )
            // `tra` fills the named `companyName` placeholder, and `TaggedText` renders the `[b]`
            // tags as bold.
            TaggedText(i18n.tra("You are joining [b]{{companyName}}[/b]", "companyName" to machineConfig.config.companyName))
            Row(
                verticalAlignment = Alignment.Bottom
            ) {
                // The lock icon with its certificate popup appears only when the trust store has
                // at least one entry; with an empty store the row holds just the spacer and the
                // link.
                if (machineConfig.config.httpsTrustStore.any()) {
                    // trust store exists, highlight the https server url with an additional trust entry info popup
                    ContextHelp(i18n.tr("Certificate info"), 396.dp, Icon.lock) {
                        VerticalZebra(1.unit) {
                            // Each entry is cast to `X509Certificate`, so any other certificate
                            // type would throw `ClassCastException` while the popup composes.
                            machineConfig.config.httpsTrustStore.forEach { cert ->
                                cert as X509Certificate
                                Text(
                                    text = i18n.tr("Certificate info"),
                                    style = MaterialTheme.typography.h5
                                )
                                Label(
                                    i18n.tr("Issued to: {0}", cert.subjectX500Principal.name)
                                )
                                Label(
                                    i18n.tr("Issued by: {0}", cert.issuerX500Principal.name)
                                )
                                // The `Date` values are converted to `Instant`, whose `toString`
                                // is an ISO-8601 timestamp in UTC ending in `Z`, independent of
                                // the user's time zone.
                                Label(
                                    i18n.tr("Valid from: {0}", cert.notBefore.toInstant().toString())
                                )
                                Label(
                                    i18n.tr("Valid until: {0}", cert.notAfter.toInstant().toString())
                                )
                                // The hash is taken over the certificate's DER encoding
                                // (`encoded`), so it identifies the exact certificate bytes.
                                Label(
                                    i18n.tr("SHA256 fingerprint: {0}", cert.encoded.sha256().fingerprint())
                                )
                            }
                        }
                    }
                }
                // Keeps a half-unit gap between the optional lock icon and the server link.
                Spacer(Modifier.width(0.5.unit))
                Link(
                    machineConfig.config.tbeServerUrl,
                    url = machineConfig.config.tbeServerUrl,
                    isExternal = true,
                )
            }
            // Sets `body2` as the default text style for the disclaimer below, making it smaller
            // than the surrounding text.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2,
            ) {
                // The `[url]` tag's target is the server URL with `/transparency/ide_details`
                // appended, and its label is "view details"; clicking it passes that target to
                // `openUrl`.
                TaggedText(
                    i18n.tra(
                        "Tools and settings will be managed by the organization. Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|view details[/url]",
                        "serverURL" to machineConfig.config.tbeServerUrl
                    ),
                    Modifier.padding(vertical = 2.unit),
                    onClick = osIntegrationManager::openUrl,
                )
            }
            // `isDefault` marks this as the default button, styling it as the primary action.
            Button(
                i18n.tr("Log in"),
                onClick = {
                    configManager.launch {
                        // The call runs on `configManager`, which serves as the coroutine scope
                        // here, so the login is not tied to this composable's lifecycle.
                        logIn(activeAccount, enterpriseAccountProvider, configManager, machineConfig, invitationManager)
                    }
                },
                isDefault = true,
            )
            // Rejecting does not touch the config or account managers; it only ends the
            // invitation.
            Button(
                i18n.tr("Reject"),
                onClick = {
                    invitationManager.done()
                }
            )
        }
    }
}
