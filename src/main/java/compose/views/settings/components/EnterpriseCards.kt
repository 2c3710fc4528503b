/*
 * Shows enterprise cards. The account card shows the email and server URL with an avatar built
 * from the email. The company card follows the solid config state and draws nothing while that is
 * null. Its login button launches the authentication in the enterprise account's coroutine scope.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.Avatar
import compose.components.layout.Card
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.launch
import views.EnterpriseAuthenticationLogin

/** The account signed in to the company's enterprise server. */
@Composable
fun EnterpriseAccountCard(account: ToolboxEnterpriseAccount) =
    Card(account.email, account.serverUrl, icon = { Avatar(account.email, account.email) })

/** The company whose configuration this machine follows, with the login to its server. */
@Composable
fun EnterpriseCompanyCard() {
    // Returns early while no config is present, so the card disappears until one arrives.
    val config = LocalEnterpriseConfigManager.current.solidConfig.collectAsState().value ?: return
    val enterprise = LocalAccountManager.current.enterprise
    // The login runs in the enterprise object's scope rather than the composition's.
    Card(
        config.companyName,
        config.tbeServerUrl,
        icon = { ImageFromDataUrl(config.companyLogoUrl, config.companyName) },
        actions = {
            Button(
                LocalI18n.current.tr("Log in…"),
                { enterprise.launch { EnterpriseAuthenticationLogin(enterprise, config)(this) } }
            )
        },
    )
}
