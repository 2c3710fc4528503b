/*
 * Checks that SignInToSpaceDialog takes a typed instance URL through SpaceServiceImpl.connect and
 * ends by opening that instance's OAuth authorize URL. Real storage, keychain, settings,
 * certificate and download managers run over a temporary folder. A StandInServer serves the
 * account routes, and the only fake behaviour is an openUrl that records URLs. The dialog's first
 * callback collects the UI-event generator, so the test can check that one mouse click was
 * reported.
 */
package compose.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.notUsed
import com.jetbrains.toolbox.services.SpaceServiceImpl
import jewel.JewelTheme
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import standinserver.StandInServer
import standinserver.addAccountRoutes

@OptIn(ExperimentalTestApi::class)
class SignInToSpaceDialogTest {
  @Test
  fun `browser sign-in checks the typed URL and opens the Space sign-in page of that instance`() {
    // Holds this test's storage, keychain, settings and certificate files.
    val dir = Files.createTempDirectory("space-dialog").toFile()
    val server = StandInServer(0).apply { addAccountRoutes() }.start()
    val opened = mutableListOf<String>()
    val osIntegration = object : OSIntegrationManager by notUsed() {
      override fun openUrl(url: String) { opened += url }
    }
    val storage = StorageManagerImpl(dir / ".storage.json", false)
    val keychain = KeychainImpl(selectBackend(dir, null))
    val ui = UIGlobalState()
    val settings = SettingsManagerImpl(dir / ".settings.json", storage, keychain, notUsed())
    val downloads = DownloadManagerImpl(settings, CertificateManagerImpl(settings, ui, dir / "certificates.p12"), ui)
    val provider = SpaceAccountProviderImpl(
      ClientProvider(TimeProvider(), SecurityCodeProvider()),
      keychain,
      downloads,
      osIntegration,
      notUsed(),
      LoggingNotifications(),
      TimeProvider(),
      SpaceDetailsProvider
    )
    // SpaceInstanceVerifier checks the typed URL through downloads, so it reaches the server over
    // the same client the provider uses.
    val space = SpaceServiceImpl(provider, SpaceInstanceVerifier(downloads))
    // Only connect is overridden; it ignores serviceId and passes the config straight to the Space
    // service.
    val serviceManager = object : ServiceManager by notUsed() {
      override suspend fun connect(serviceId: String, config: ServiceConfig) = space.connect(config)
    }
    val logged = mutableListOf<FusEnums.UIGenerator>()
    try {
      runComposeUiTest {
        setContent {
          CompositionLocalProvider(
            LocalServiceManager provides serviceManager,
            LocalAccountManager provides notUsed<AccountManager>("getProviders" to listOf(provider)),
          ) {
            // The first callback receives each action's generator, and the other two do nothing.
            JewelTheme(isDark = false) { SignInToSpaceDialog({ logged += it }, {}, {}) }
          }
        }
        // A path follows the base URL, yet the assertion below expects the authorize page at the
        // server root, so the instance is taken from the typed URL without /p/project.
        onNode(hasSetTextAction()).performTextInput(server.baseUrl + "/p/project")
        // Lets the typed text settle in the dialog's state before the button is clicked.
        waitForIdle()
        onNodeWithText("Sign in with browser").performClick()
        // The browser can be opened after the click returns, so the test polls until openUrl has
        // run.
        waitUntil { opened.isNotEmpty() }
        // single also fails if more than one URL was opened, and the URL is shown as the failure
        // message.
        assertTrue(opened.single().startsWith(server.baseUrl + "/oauth/auth?"), opened.single())
        // Exactly one event is reported, MOUSE, from the click.
        assertEquals(listOf(FusEnums.UIGenerator.MOUSE), logged)
      }
    } finally {
      // The server is stopped even when the UI test fails.
      server.stop()
    }
  }
}
