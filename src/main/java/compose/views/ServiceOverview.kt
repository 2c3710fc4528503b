/*
 * Renders the overview page for one service, looked up by id: an HTML product description, a list
 * of additional links, and one primary button. If the service requires login, the button sets a
 * remembered flag, and that flag makes a sign-in dialog appear below the view. Otherwise the
 * button starts a connect call on the composition's coroutine scope. Closing the dialog clears the
 * flag and cancels the pending login on the account provider, so the flag and the provider move
 * together.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import components.layout.View
import components.layout.ViewDelimiter
import compose.components.SignInToSpaceDialog
import compose.components.ToolLink
import compose.components.ToolLinksList
import compose.jewel.SimpleHtmlView
import jewel.Button
import kotlinx.coroutines.launch

@Composable
fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    // Used here only to cancel a login when the sign-in dialog is closed.
    val provider = LocalAccountManager.current.space
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val osIntegration = LocalOsIntegration.current
    // Survives recomposition; it is set only by the sign-in button and cleared only by the
    // dialog's onClose.
    val showConnectSpaceDialog = remember { mutableStateOf(false) }

    // An id that getService cannot resolve makes `!!` throw a NullPointerException during
    // composition.
    val service = serviceManager.getService(serviceId)!!
    // Collecting the flow as state makes this composable recompose whenever the instance list
    // changes, which updates the button label below.
    val serviceInstances = service.serviceInstances.collectAsState()
    val hasInstances = serviceInstances.value.isNotEmpty()

    // The content reads service.info.value directly, and every additional-link click is logged
    // through logToolLinkClick before the link is handled.
    View(
        button = if (service.requiresLogin) {
            {
                // The label depends on hasInstances: with zero instances it reads "Sign in to X…",
                // and with one or more it reads "Sign in to another X instance…". The click lambda
                // is remembered against the state holder, so the same instance is reused across
                // recompositions.
                Button(
                    if (hasInstances) {
                        i18n.tra(
                            "Sign in to another {{service}} instance…",
                            "service" to service.info.value.name
                        )
                    } else {
                        i18n.tra(
                            "Sign in to {{service}}…",
                            "service" to service.info.value.name
                        )
                    },
                    remember(showConnectSpaceDialog) {
                        { showConnectSpaceDialog.value = true }
                    },
                    isDefault = true,
                )
            }
        } else {
            {
                Button(
                    text = i18n.tr("Open…"),
                    onClick = {
                        scope.launch {
                            // This runs on the scope from rememberCoroutineScope, so the launched
                            // job is cancelled if this view leaves composition.
                            serviceManager.connect(
                                serviceId,
                                DataloreServiceConfig(osIntegration)
                            )
                        }
                    },
                    isDefault = true,
                )
            }
        },
        content = {
            SimpleHtmlView(
                i18n.lookup(
                    service.info.value.productOverview.htmlDescription,
                    service.info.value.productOverview.htmlDescriptionTranslated
                )
            )
            ViewDelimiter()
            ToolLinksList(
                links = {
                    service.info.value.productOverview.additionalLinks.map { additionalLink ->

                        ToolLink(
                            ApplicationManagerModelAdditionalLink(
                                type = additionalLink.type,
                                name = i18n.lookup(
                                    additionalLink.name, additionalLink.nameTranslated
                                ),
                                link = i18n.lookup(
                                    additionalLink.link, additionalLink.linkTranslated
                                ),
                            ),
                            onClick = {
                                logToolLinkClick(statisticsManager, service, additionalLink)
                            },
                        )
                    }
                }
            )
        }
    )

    if (showConnectSpaceDialog.value) {
        // Both sign-in callbacks only log a servicesActions counter, with data built from their
        // argument; they do not change the flag themselves.
        SignInToSpaceDialog(
            signInWithBrowser = {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.servicesActions, spaceUrlLoginData(it)
                )
            },
            signInWithCode = {
                statisticsManager.logger.logVararg(
                    Fus.Counters.UI.servicesActions, spaceTokenLoginData(it)
                )
            },
            onClose = {
                showConnectSpaceDialog.value = false
                provider.cancelLogin()
            },
        )
    }
}
