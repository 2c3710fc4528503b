/*
 * Builds the full ToolboxWindow for UI tests by subclassing ToolboxServices over a temporary
 * folder. It overrides the OS integration, enterprise config, account, project, update, snackbar
 * and link managers, wiring each from the inherited ones. Properties initialise top to bottom, so
 * the server and its feed URL property, the onboarding flag set in init, and osIntegration all
 * exist before the managers built from them. showWindow sets the window content inside a
 * ComposeUiTest and starts forwarding the global UI state. close cancels the managers' coroutines,
 * stops the server and deletes the folder.
 */
package compose.views

import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.jetbrains.toolbox.*
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.interop.cef.observeGlobalUiState
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import compose.SnackbarManagerImpl
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.Screen
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes
import unnamed.TrayIcon
import kotlin.io.path.createTempDirectory

/**
 * The window's own content over the managers `createToolboxServices` joins, in a temporary data
 * folder, with the stand-in feed.
 */
class WindowFixture(onboarded: Boolean = true, agreed: Boolean = true) :
  ToolboxServices(createTempDirectory("window").toFile()), AutoCloseable {
  /**
   * The feed URL property is set as soon as the server starts, before any manager below is built.
   */
  private val server = StandInServer(0)
    .apply { addFeedRoutes() }
    .start()
    .also { System.setProperty("toolbox.feed.url", it.baseUrl + FEED_PATH) }
  /** The agreement is kept in the user's Java preferences: a double keeps this run out of them. */
  val agreement = object : EndUserAgreementManager {
    // Starts from the constructor's agreed; accept sets it to true, and FirstRunGateTest reads it
    // back.
    override var accepted = agreed
    override fun accept() { accepted = true }
  }
  init {
    // Writes the onboarding flag before the window is built, so onboarded = false makes the window
    // start on the first-run flow.
    storage.storage.update { it.copy(technicalOnboardingFinished = onboarded) }
  }
  /**
   * Uses an empty command line and writes its log file in the test folder.
   */
  override val osIntegration = OSIntegrationManagerImpl.create(CommandLine(emptyArray()), dir / "toolbox.log")
  override val shellScripts = OsShellScriptsManagerImpl(ShellEnvironment(), osIntegration, channelSettings)
  override val enterpriseConfig = EnterpriseConfigManagerImpl(
    certificates,
    dir / "enterprise.json",
    dir / "machine-config.json"
  )
  /**
   * One client provider is shared by all three account providers below.
   */
  private val clients = ClientProvider(TimeProvider(), SecurityCodeProvider())
  override val space = SpaceAccountProviderImpl(
    clients,
    keychain,
    downloads,
    osIntegration,
    statistics,
    notifications,
    TimeProvider(),
    SpaceDetailsProvider
  )
  /**
   * The three providers share clients, keychain, downloads and osIntegration, and the enterprise
   * one also gets enterpriseConfig from above.
   */
  override val accounts = AccountManagerImpl(
    dir / "accounts.json",
    WindowsKeychainFixer(storage, keychain = keychain),
    scheduler,
    listOf(
      space,
      JetBrainsAccountProviderImpl(
        settings,
        IntellijPreferenceManager(),
        notifications,
        statistics,
        clients,
        keychain,
        downloads,
        osIntegration,
        progress,
        TimeProvider()
      ),
      ToolboxEnterpriseAccountProviderImpl(
        downloads,
        keychain,
        osIntegration,
        notifications,
        TimeProvider(),
        enterpriseConfig,
        statistics,
        clients
      )
    ),
    statistics
  )
  /**
   * Wraps the same space instance that accounts holds.
   */
  private val spaceService = SpaceServiceImpl(space, SpaceInstanceVerifier(downloads))
  private val services = ServiceManagerImpl(
    listOf(spaceService, DataloreServiceImpl(storage)),
    remote,
    statistics,
    scheduler
  )
  /**
   * Project VCS info is resolved through spaceService.
   */
  override val projects = ProjectsManagerImpl(
    emptyList(),
    settings,
    statistics,
    SpaceVcsInfoProvider(spaceService, HostResolver())
  )
  override val snackbar = SnackbarManagerImpl(statistics)
  override val updates = UpdateManagerImpl(
    remote,
    locals,
    localFeed,
    notifications,
    progress,
    pending,
    settings,
    Capabilities(),
    statistics,
    UpdateManagerLocalApplicationsFilter(remote, settings, Capabilities(), Build.version),
    ui,
    snackbar,
    CommandLine(emptyArray()),
    storage
  )
  override val osLinks = osIntegration.createActivationHandler(channelSettings, settings)
  val themes = ThemeManagerImpl(settings)
  /**
   * The first two arguments are empty lambdas. Every other argument is a manager from this
   * fixture, so the screens read and change the fixture's state.
   */
  val window = ToolboxWindow(
    {},
    {},
    themes,
    manager,
    projects,
    accounts,
    updates,
    ApplicationDiskUsageImpl(downloads, statistics, settings),
    osIntegration,
    snackbar,
    settings,
    storage,
    FeedjetManagerImpl(downloads, progress, listOf(updates, manager), notifications, loader, ui),
    agreement,
    ResourceLoader(downloads, progress),
    statistics,
    enterpriseConfig,
    EnterpriseInvitationManagerImpl(settings, enterpriseConfig, notifications, ui),
    services,
    OnboardingManagerImpl(storage),
    shellScripts,
    ui
  )

  /** Sets the content [ToolboxWindow.create] sets, and routes the global UI state to its navigator as the app does. */
  @OptIn(ExperimentalTestApi::class)
  fun ComposeUiTest.showWindow(
    // No AWT frame can be made without a display: the content gets a frame object that was never
    // constructed (no peer, not undecorated).
    frame: ComposeWindow = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
      .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(ComposeWindow::class.java) as ComposeWindow }
  ) {
    setContent {
      // SaveableStateRegistry(null) { true } starts with nothing restored and accepts every value.
      // Screen.Main is the screen requested at start, which onboarding and the agreement can
      // redirect.
      window.ToolboxWindowContent(
        SaveableStateRegistry(null) { true },
        Screen.Main,
        ToolboxWindow.ComposeApplicationWindow(frame, null)
      )
    }
    // The first composition finishes before the observer starts.
    waitForIdle()
    // Runs in the window's coroutine scope, forwarding ui to the window and a TrayIcon built for
    // this purpose.
    window.launch { observeGlobalUiState(ui, window, TrayIcon(false, themes, ui, window) {}) }
  }

  override fun close() {
    // Cancels the scopes that run their own coroutines so none keep working on the folder, then
    // stops the server before deleting the folder.
    listOf(manager, pending, updates, services).forEach { it.cancel() }
    server.stop()
    dir.deleteRecursively()
  }
}
