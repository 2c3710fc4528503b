/*
 * Takes an enterprise config from proposal to use against a local StandInServer that serves feed,
 * enterprise and account routes. The test writes the served machine config to disk, and the lazily
 * built EnterpriseConfigManagerImpl and EnterpriseInvitationManagerImpl then put a
 * CandidateEnterpriseConfig modal into ui.state. Logging in through the enterprise provider calls
 * the overridden browser, which records whether the config's trust store is trusted during the
 * sign-in and passes the server's redirect to accounts.handle. After acceptance, the test checks
 * three things: the remote feed holds what the server allows, EnterpriseApplicationHandler writes
 * the tool's VM options, and it lays out the plugin folders.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ToolboxServices
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.notUsed
import compose.views.logIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.cert.X509Certificate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standinserver.ENTERPRISE_PATH
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addAccountRoutes
import standinserver.addEnterpriseRoutes
import standinserver.addFeedRoutes

/**
 * Each test instance gets a fresh temporary directory, reached below as dir and deleted in
 * cleanUp.
 */
class EnterpriseConfigTest : ToolboxServices(Files.createTempDirectory("enterprise").toFile()) {
  /**
   * Every URL in the test is built from baseUrl rather than a fixed port, and cleanUp stops the
   * server.
   */
  private val server = StandInServer(0).apply { addFeedRoutes(); addEnterpriseRoutes(addAccountRoutes()) }.start()
  /**
   * Only openUrl sets this, so it stays false if the sign-in never opens a browser.
   */
  private var trustedAtLogin = false
  /**
   * Only openUrl is implemented; any other OSIntegrationManager call goes to the notUsed()
   * delegate.
   */
  private val browser = object : OSIntegrationManager by notUsed() {
    // The company's certificate is checked while its sign-in runs; the stand-in's authorize page
    // answers with the callback.
    override fun openUrl(url: String) {
      // Reads the config from the modal that must still be showing; if ui.state has moved on, the
      // cast throws inside openUrl.
      val config = (ui.state.value as UIModalState.CandidateEnterpriseConfig).config.config
      // runCatching turns any exception from checkServerTrusted into false instead of failing
      // openUrl, so the assertion after logIn reports it. Only the first entry of httpsTrustStore
      // is checked.
      trustedAtLogin = runCatching {
        certificates.trustManager.checkServerTrusted(
          arrayOf(config.httpsTrustStore.first() as X509Certificate),
          "ECDHE_ECDSA"
        )
      }.isSuccess
      // A new HttpClient does not follow redirects by default, so the response's Location header
      // is the callback URL itself; get() throws if the header is missing.
      val callback = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding())
        .headers()
        .firstValue("Location")
        .get()
      // The callback is handled on a separate IO coroutine, so openUrl returns without waiting for
      // it.
      CoroutineScope(Dispatchers.IO).launch { accounts.handle(URI(callback)) }
    }
  }
  /**
   * The two notUsed() arguments sit where WindowFixture passes the enterprise config manager and
   * statistics, so this sign-in has to run without them.
   */
  private val provider = ToolboxEnterpriseAccountProviderImpl(
    downloads,
    keychain,
    browser,
    notifications,
    TimeProvider(),
    notUsed(),
    notUsed(),
    ClientProvider(TimeProvider(), SecurityCodeProvider())
  )
  /**
   * The enterprise provider is the only provider here, and the callback from browser reaches it
   * through accounts.handle.
   */
  override val accounts: AccountManagerImpl = AccountManagerImpl(
    dir / "accounts.json",
    WindowsKeychainFixer(storage, keychain),
    scheduler,
    listOf(provider),
    notUsed()
  )
  /**
   * by lazy defers building the manager until the test first reads enterpriseConfig, which happens
   * after machine-config.json is written.
   */
  override val enterpriseConfig by lazy { configManager() }

  /**
   * Each call builds a new manager over the same two files; the test calls it a second time to
   * read the accepted config back as a fresh start would.
   */
  private fun configManager() = EnterpriseConfigManagerImpl(
    certificates,
    dir / "accepted.json",
    dir / "machine-config.json"
  )

  @AfterTest
  fun cleanUp() {
    // The feed URL is a JVM-wide system property set mid-test, and clearing it keeps it out of
    // later tests in the same JVM.
    System.clearProperty("toolbox.feed.url")
    server.stop()
    dir.deleteRecursively()
  }

  @Test
  fun `a proposed config accepted with a login is in force, the feed holds what its server allows and a tool gets its settings`() = runBlocking {
    // Fetches the machine config the server offers and stores it as machine-config.json, the file
    // passed as the manager's third argument.
    val served = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI("${server.baseUrl}$ENTERPRISE_PATH/api/machine-config")).build(),
      HttpResponse.BodyHandlers.ofString()
    ).body()
    (dir / "machine-config.json").writeText(served)
    val configManager = enterpriseConfig
    // The invitation manager is built before the wait below; the candidate modal has to reach
    // ui.state within 5 000 ms or withTimeout fails the test.
    val invitations = EnterpriseInvitationManagerImpl(settings, configManager, notifications, ui)
    // filterIsInstance plus first suspends until the state holds a CandidateEnterpriseConfig; a
    // state flow replays its current value, so a modal set before this line also counts.
    val proposed = withTimeout(5_000) { ui.state.filterIsInstance<UIModalState.CandidateEnterpriseConfig>().first() }
    val config = proposed.config.config
    // Pairs the two values so one assertion checks both; the expected server URL is baseUrl plus
    // ENTERPRISE_PATH.
    assertEquals("Example Corp" to server.baseUrl + ENTERPRISE_PATH, config.companyName to config.tbeServerUrl)
    // A proposed config is not yet in force, so solidConfig is still null.
    assertEquals(null, configManager.solidConfig.value)

    // logIn runs the provider's sign-in, which goes through openUrl above. Afterwards the test
    // expects three things: the config is accepted, the modal is back to Normal, and the whole
    // exchange finished within 10 s.
    withTimeout(10_000) { logIn(null, provider, configManager, proposed.config, invitations) }
    assertTrue(trustedAtLogin, "the config's trust store is trusted for its sign-in")
    assertEquals(config, configManager.solidConfig.value)
    assertIs<UIModalState.Normal>(ui.state.value)
    // A second manager over the same files reads the same config, which shows the acceptance was
    // written to disk and not only held in memory.
    assertEquals(config, configManager().solidConfig.value, "the accepted config holds on the next start")

    // The property has to be set before updateRemoteFeed so the feed is loaded from the server's
    // feed route.
    System.setProperty("toolbox.feed.url", server.baseUrl + FEED_PATH)
    remote.updateRemoteFeed()
    // Items are reduced to "type build" strings in a set, so their order does not matter.
    assertEquals(
      setOf("demo-ide 200.1", "self-update 1.1.0"),
      remote.remoteFeed.value.items.map { "${it.applicationType} ${it.build}" }.toSet()
    )

    val handler = EnterpriseApplicationHandler(
      downloads,
      configManager,
      accounts,
      pending,
      channelSettings,
      locals,
      history,
      notUsed(),
      TbePluginManager(downloads, channelSettings, progress),
      refresher
    )
    // single throws unless exactly one demo-ide item is in the feed.
    val ide = remote.remoteFeed.value.items.single { it.applicationType == "demo-ide" }
    // Platform data is added to the feed item. The channel folder is where demo-ide.vmoptions is
    // written next and read back after the install.
    val item = LocalFeedItem(
      ide.copy(intelliJPlatform = IntelliJPlatformData("DI", "DemoIde", "-Xmx512m")),
      LocalChannel("demo-ide", (dir / "channel").path),
      (dir / "apps" / "demo-ide").path
    )
    val vmOptions = (dir / "channel" / "demo-ide.vmoptions").apply { parentFile.mkdirs() }
    // Three options exist before the install, and the expected result keeps all three.
    vmOptions.writeText("-Xmx512m\n-Didea.plugins.path=${dir / "plugins"}\n-Didea.config.path=${dir / "config"}\n")

    handler.onApplicationInstalled(
      item,
      ProgressManager().createProgress("Installing", ActionProgress.ProgressType.HIDDEN)
    )
    // In the expected order, -Xmx2g and -Dexample.policy=strict come right after the existing
    // -Xmx512m. The two path options keep their order after them. The accepted config's absolute
    // path comes last. Lines starting with -Dtoolbox.notification. are dropped before comparing.
    assertEquals(
      listOf(
        "-Xmx512m",
        "-Xmx2g",
        "-Dexample.policy=strict",
        "-Didea.plugins.path=${dir / "plugins"}",
        "-Didea.config.path=${dir / "config"}",
        "-Dtoolbox.enterprise.config=${(dir / "accepted.json").absolutePath}"
      ),
      vmOptions.readLines().filterNot { it.startsWith("-Dtoolbox.notification.") }
    )
    // The policy plugin is unpacked under the path named by -Didea.plugins.path, and the telemetry
    // plugin is listed as disabled under -Didea.config.path.
    assertTrue((dir / "plugins" / "example-policy" / "lib" / "README.txt").isFile)
    assertEquals("org.example.telemetry", (dir / "config" / "disabled_plugins.txt").readText())
  }
}
