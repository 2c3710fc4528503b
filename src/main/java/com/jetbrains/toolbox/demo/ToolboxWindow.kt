/*
 * Creates, shows, hides and tears down a single Compose window, which is reused across show
 * requests until a delayed close disposes it. show posts its work to the Swing thread. There it
 * either re-shows or toggles the existing window, or calls create, which sizes and places a fresh
 * ComposeWindow through fitWindowIntoScreen and getDisplaySize, wires focus and close listeners
 * and installs ToolboxWindowContent. hideWindow hides at once and schedules closeWindowJob, which
 * later disposes the window and clears myWindow, composeApplicationWindow and focusListener; a
 * show arriving first cancels it. Saved composable state lives in savedState, so it outlives each
 * disposed window.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific

import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.checkForUpdates
import compose.navigation.navigateBack
import compose.navigation.navigateToKitchenSink
import compose.navigation.navigateToSettings
import compose.navigation.quitApp

import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage

import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities

import jewel.BlockingOverlayState
import jewel.JewelTheme
import jewel.darkTheme
import jewel.lightTheme

import kotlin.coroutines.CoroutineContext
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import navigation.NavigatorImpl
import navigation.Screen

import org.tinylog.kotlin.Logger

/**
 * Acts as a coroutine scope on Dispatchers.IO for its own launches and hands its managers to the
 * window content through ToolboxWindowContentProviders.
 */
class ToolboxWindow(
    private val onWindowShown: (Navigator) -> Unit,
    private val onWindowHidden: () -> Unit,
    val themeManager: ThemeManager,
    val applicationManager: ApplicationManager,
    val projectsManager: ProjectsManager,
    val accountManager: AccountManager,
    val updateManager: UpdateManager,
    val diskUsage: ApplicationDiskUsage,
    val osIntegrationManager: OSIntegrationManager,
    val snackbarManager: SnackbarManagerImpl,
    val settingsManager: SettingsManager,
    val storageManager: StorageManager,
    val feedjetManager: FeedjetManager,
    val endUserAgreementManager: EndUserAgreementManager,
    val resourceLoader: ExternalResourceLoader,
    val statisticsManager: StatisticsManager,
    val enterpriseConfigManager: EnterpriseConfigManager,
    val enterpriseInvitationManager: EnterpriseInvitationManager,
    val serviceManager: ServiceManager,
    val onboardingManager: OnboardingManager,
    val osShellScriptsManager: OsShellScriptsManager,
    private val uiGlobalState: UIGlobalState,
) : CoroutineScope {
  /**
   * Adapts a ComposeWindow to ApplicationWindow, holding the registered shortcuts and the
   * per-event-type fallback key actions that its key methods match against.
   */
  class ComposeApplicationWindow(
    appWindow: ComposeWindow,
    private val focusListener: ToolboxWindowFocusListener?,
  ) : ApplicationWindow, CoroutineScope {
    /**
     * Nullable so dispose can drop the window; handle uses !! and so throws if read after dispose.
     */
    private var _appWindow: ComposeWindow? = appWindow
    private val shortcuts = mutableListOf<Shortcut>()
    /**
     * Fallback handlers keyed by event type, used by onKeyEvent for non-KeyDown events and for
     * KeyDown events that no non-preview shortcut matches.
     */
    override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

    /**
     * AWT sends windowClosed only after the frame is disposed, as hideWindow's close job and
     * hideAndDispose do, so merely hiding keeps the shortcuts in place.
     */
    init {
      appWindow.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          dispose()
        }
      })
    }

    override val window: Frame?
      get() = _appWindow
    override val handle: Long
      get() = _appWindow!!.windowHandle
    /**
     * Each read yields a new SupervisorJob with no dispatcher, so preventWindowFocusLoss names
     * Dispatchers.Swing at its launch.
     */
    override val coroutineContext: CoroutineContext
      get() = SupervisorJob()

    /**
     * Called when the window is disposed (closing only hides it, for reuse) so shortcut lambdas
     * holding the navigator are released.
     */
    fun dispose() {
      shortcuts.clear()
      _appWindow = null
    }

    /**
     * Only KeyDown events reach preview shortcuts; any() stops at the first action returning true,
     * so with matches A (false) and B (true) both run and the result is true, but if A returned
     * true then B would not run.
     */
    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      if (key.type == KeyEventType.KeyDown) {
        val matches = shortcuts.filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
        return matches.any { it.action() }
      }
      else {
        return false
      }
    }

    /**
     * Evaluates to false when no fallback is registered for the event's type.
     */
    private fun callDefaultKeyAction(keyEvent: KeyEvent) =
      defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false

    /**
     * Once any non-preview shortcut matches, the fallback is skipped even if every matching action
     * returns false; for example, a matching shortcut returning false makes this return false
     * without calling defaultKeyAction.
     */
    fun onKeyEvent(key: KeyEvent): Boolean {
      if (key.type == KeyEventType.KeyDown) {
        val matches = shortcuts.filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
        return if (matches.isNotEmpty()) {
          matches.any { it.action() }
        }
        else {
          callDefaultKeyAction(key)
        }
      }
      return callDefaultKeyAction(key)
    }

    /**
     * The focus listener is switched off while action runs synchronously and is switched back on
     * later on the Swing thread, after a further 200 ms on Windows; with no listener, action just
     * runs.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      if (focusListener != null) {
        focusListener.enabled = false
        action()
        // Re-enable the focus listener afterwards, with a short delay on Windows
        launch(Dispatchers.Swing) {
          if (OS.isWindows) delay(200)

          focusListener.enabled = true
        }
      }
      else {
        action()
      }
    }

    /**
     * Shortcuts are appended in order and duplicates are kept, so registering the same hotkey
     * twice makes both candidates on each key press.
     */
    override fun addShortcut(
      hotkey: Hotkey,
      onPreviewEvent: Boolean,
      action: () -> Boolean,
    ): Shortcut {
      val shortcut = Shortcut(hotkey, onPreviewEvent, action)
      shortcuts.add(shortcut)
      return shortcut
    }

    /**
     * Removes only the first element equal to the given shortcut.
     */
    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
    }
  }

  /**
   * Loaded once per ToolboxWindow from the context class loader; a missing resource or any read
   * error leaves null, and the window gets no icon.
   */
  private val icon: BufferedImage? = try {
    Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use {
      ImageIO.read(it)
    }
  }
  catch (t: Throwable) {
    Logger.error(t)
    null
  }

  /**
   * A fresh SupervisorJob on each access means launches from this scope default to IO; hideWindow
   * overrides that with Dispatchers.Swing where it touches the window.
   */
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  /**
   * Key to saved values, filled from SaveableStateRegistry.performSave when the focus listener
   * hides the window and passed to each new registry in create, so rememberSaveable values survive
   * window recreation.
   */
  val savedState = mutableMapOf<String, List<Any?>>()

  val blockingOverlayState = BlockingOverlayState()

  /**
   * Built only on the first create, made invisible and zero-sized, and kept across window
   * recreations.
   */
  private var dummyComponent: JFrame? = null

  /**
   * Point.zero means no position was ever requested; fitWindowIntoScreen then picks a screen
   * corner near the mouse.
   */
  private var lastKnownLocation: Point = Point.zero

  /**
   * Time of the last show or focus-loss hide, which feeds the 250 ms Windows repeat check in show.
   */
  private var lastShowStateChange = 0L
  private var focusListener: ToolboxWindowFocusListener? = null
  /**
   * Pending delayed disposal started by hideWindow; show and a newer hide cancel it.
   */
  private var closeWindowJob: Job? = null

  private var composeApplicationWindow: ComposeApplicationWindow? = null
  private var myWindow: ComposeWindow? = null

  /** Accessed from [ToolboxWindowContent] */
  lateinit var navigator: NavigatorImpl

  /**
   * Returns null when no pointer info is available or the query throws, and callers then fall back
   * to Point.zero.
   */
  private fun getMouseLocation(): Point? = try {
    MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
  }
  catch (e: Throwable) {
    null
  }

  /**
   * Example with a 1920x1080 screen at the origin on Windows, a 40 px bottom inset and location
   * zero: size becomes 440x700, since min(864, 700) is 700; the corner (1920, 1080) clamps x into
   * [0, 1480] giving 1480 and y into [0, 340] giving 340.
   */
  private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
    val (screen, insets) = if (location == Point.zero) {
      getDisplaySize(getMouseLocation() ?: Point.zero)
    }
    else {
      getDisplaySize(location)
    }
    // Height is 80% of the screen capped at 700, so a 768 px tall screen gives 614, and 700 is
    // used when no screen was found.
    val windowSize = IntSize(440, if (screen == null) 700 else min((screen.height * 0.8).toInt(), 700))
    // A caller-given location is kept and only clamped; a corner is chosen only when no location
    // is known.
    val correctedLocation = if (location == Point.zero && screen != null) {
      if (OS.isWindows) {
        // On Windows, aim for the bottom right corner of the screen
        Point(screen.x + screen.width, screen.y + screen.height)
      }
      else {
        // Elsewhere, aim for the top right corner of the screen
        Point(screen.x + screen.width, screen.y)
      }
    }
    else {
      location
    }

    // With no screen, the raw location is used unclamped, so Point.zero puts the window at the
    // origin.
    val locationInt = if (screen != null) IntOffset(
      correctedLocation.x.coerceIn(screen.x + insets.left, screen.x + screen.width - insets.right - windowSize.width),
      correctedLocation.y.coerceIn(screen.y + insets.top, screen.y + screen.height - insets.bottom - windowSize.height)
    )
    else IntOffset(location.x, location.y)
    Logger.info("Window $windowSize at $location -> $locationInt")
    return Pair(windowSize, locationInt)
  }


  /**
   * Chooses the start screen, where unfinished onboarding comes first, then an unaccepted
   * agreement, then the requested screen, and builds the navigator, shortcuts, snackbar host and
   * theme around the shared content.
   */
  @Composable
  fun ToolboxWindowContent(
    saveableStateRegistry: SaveableStateRegistry,
    initialScreen: Screen,
    composeApplicationWindow: ComposeApplicationWindow,
  ) {
    CompositionLocalProvider(LocalSaveableStateRegistry provides saveableStateRegistry) {
      val startScreen = when {
        !onboardingManager.technicalOnboardingFinished.value -> Screen.Onboarding
        !endUserAgreementManager.accepted -> Screen.EndUserAgreement
        else -> initialScreen
      }
      // A window opened on a modal screen has Main beneath it, so leaving the modal leads to Tools.
      navigator = rememberSaveable {
        // For example, a ProposeInstall request builds NavigatorImpl(Main) and then navigates to
        // ProposeInstall, whereas unfinished onboarding builds NavigatorImpl(Onboarding) and
        // navigates to Onboarding.
        NavigatorImpl(if (startScreen == initialScreen) Screen.Main else startScreen, this)
          .apply { navigate(startScreen) }
      }
      // Runs once when the content enters composition, so a navigator taken from rememberSaveable
      // also ends on startScreen.
      LaunchedEffect(Unit) { navigator.navigate(startScreen) }
      val state = applicationManager.state.collectAsState()
      val updates = updateManager.status.collectAsState()

      // Keyed on the window so recomposition does not register the shortcuts a second time.
      remember(composeApplicationWindow) {
        ApplicationShortcuts(composeApplicationWindow, navigator, applicationManager, settingsManager)
      }
      val scaffoldState = rememberScaffoldState(
        snackbarHostState = rememberSaveable { SnackbarHostState() }
      )

      // Rebinds snackbarManager to new host on recomposition
      snackbarManager.connect(scaffoldState.snackbarHostState)

      val isDark = themeManager.isDarkTheme.collectAsState()
      // Reading isDarkTheme as state means a theme switch recomposes the content with the other
      // palette.
      JewelTheme(isDark.value) {
        ToolboxWindowContentProviders(composeApplicationWindow, this@ToolboxWindow, scaffoldState, state, updates)()
      }
    }
  }

  /**
   * show calls this from its Swing invokeLater block; the result is reachable through myWindow and
   * composeApplicationWindow.
   */
  fun create(initialScreen: Screen) {
    if (dummyComponent == null) {
      // Hidden, zero-sized helper frame placed far off-screen
      dummyComponent = JFrame().apply {
        defaultCloseOperation = javax.swing.WindowConstants.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = java.awt.Point(-1000000, -1000000)
        isVisible = false
      }
    }

    Logger.info("Created window with initial screen ${initialScreen.id}")
    val (size: IntSize, fittedLocation: IntOffset) = fitWindowIntoScreen(lastKnownLocation)
    val showWindowByDefault = settingsManager.settings.value.ui.windowMode
    ComposeWindow().apply {
      title = "JetBrains Toolbox"
      iconImage = icon
      isResizable = false
      // Decorations are dropped only outside macOS and only when windowMode is off.
      isUndecorated = !OS.isMac && !showWindowByDefault
      setSize(size.width, size.height)
      setLocation(fittedLocation.x, fittedLocation.y)
      defaultCloseOperation = javax.swing.WindowConstants.HIDE_ON_CLOSE
      // Gives the AWT frame the theme background so it matches the theme before Compose paints.
      val backgroundColor = if (themeManager.isDarkTheme.value) darkTheme.background else lightTheme.background
      background = Color(backgroundColor.red, backgroundColor.green, backgroundColor.blue, backgroundColor.alpha)
      val saveableStateRegistry = SaveableStateRegistry(savedState, ToolboxWindowSaveableStateFilter)
      // The hide callback hides first, then records the time for show's repeat check, then merges
      // the registry's save into savedState; putAll keeps keys missing from the new save.
      focusListener = ToolboxWindowFocusListener(
        showWindowByDefault,
        { onWindowShown(navigator) },
        { window ->
          hideWindow(window)
          lastShowStateChange = System.currentTimeMillis()
          savedState.putAll(saveableStateRegistry.performSave())
        }
      ).also { addWindowFocusListener(it) }
      // The close button also goes through hideWindow, so it starts the same delayed disposal
      // instead of closing at once.
      addWindowListener(ToolboxWindowListener(onWindowClosing = ::hideWindow))
      isAutoRequestFocus = true
      preferredSize = Dimension(size.width, size.height)
      pack()

      if (OS.isMac) {
        setupWindowPlatformSpecific(this, showWindowByDefault)
      }

      // Shares the focus listener so preventWindowFocusLoss can switch it off around dialogs.
      val applicationWindow = ComposeApplicationWindow(this, focusListener)
      setContent(ToolboxWindowPreviewKeyHandler(applicationWindow), ToolboxWindowKeyHandler(applicationWindow)) {
        ToolboxWindowContent(saveableStateRegistry, initialScreen, applicationWindow)
      }
      // Stored before the window becomes visible, so hideWindow's close job can dispose it.
      composeApplicationWindow = applicationWindow
      isVisible = true

      setLocation(fittedLocation.x, fittedLocation.y)
      setSize(size.width, size.height)
      toFront()

      setupWindowPlatformSpecific(this, showWindowByDefault)
      Logger.info("Using Compose Graphics API ${renderApi}")
      // Stored last; show uses it to decide between reusing and creating a window.
      myWindow = this
    }
  }

  /**
   * Forced, so it skips the Windows repeat check and always shows rather than toggling.
   */
  fun show() {
    show(force = true)
  }

  /**
   * Disposal runs on the Swing thread, which fires windowClosed and makes ComposeApplicationWindow
   * drop its shortcuts.
   */
  fun hideAndDispose() {
    if (myWindow != null) {
      SwingUtilities.invokeLater {
        myWindow?.apply {
          isVisible = false
          dispose()
        }
      }
    }
  }

  /**
   * Acts as a toggle: a non-forced request on a visible window hides it. On Windows a request 100
   * ms after the last show or hide is ignored unless forced.
   */
  fun show(location: Point = Point.zero, initialScreen: Screen? = null, force: Boolean = false) {
    val now = System.currentTimeMillis()
    val delta = now - lastShowStateChange
    if (OS.isWindows && delta < 250 && !force) {
      Logger.info("Repeated window show request in ${delta}ms")
      return
    }
    lastShowStateChange = now

    // Only a real location replaces the remembered one, so Point.zero keeps the earlier position.
    if (location != Point.zero) {
      lastKnownLocation = location
    }

    SwingUtilities.invokeLater {
      if (myWindow != null) {
        Logger.debug("Showing existing window")
        // Cancelling the pending disposal lets a hidden window be shown again without rebuilding
        // it.
        closeWindowJob?.cancel()
        closeWindowJob = null
        if (force || !myWindow!!.isVisible) {
          // With no known location the window keeps its current position and size.
          if (lastKnownLocation != Point.zero) {
            val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
            myWindow!!.setLocation(fittedLocation.x, fittedLocation.y)
            myWindow!!.setSize(size.width, size.height)
          }
          myWindow!!.isVisible = true
          myWindow!!.toFront()
          setupWindowPlatformSpecific(myWindow!!, settingsManager.settings.value.ui.windowMode)
          if (OS.isMac) {
            NativeInteropMacOs.allowActivation()
          }
          onWindowShown(navigator)
        }
        else {
          hideWindow(myWindow!!)
        }
      }
      else {
        if (OS.isMac) {
          NativeInteropMacOs.allowActivation()
        }

        // An explicit screen wins; otherwise the global modal state picks one, and Normal maps to
        // Main.
        val screen = initialScreen ?: toScreen(uiGlobalState.state.value)
        create(screen)
        // In window mode this call is skipped here, and onWindowShown then runs only through the
        // focus listener's shown callback.
        if (!settingsManager.settings.value.ui.windowMode) {
          onWindowShown(navigator)
        }
      }
    }
  }

  /**
   * An exhaustive mapping from each modal state to the screen that presents it, carrying that
   * state's payload along.
   */
  private fun toScreen(modalState: UIModalState): Screen = when (modalState) {
    is UIModalState.CandidateEnterpriseConfig -> {
      Screen.ProposeEnterpriseConfig(modalState.config)
    }
    is UIModalState.FeedjetItem -> {
      Screen.ProposeInstall(modalState.feedItem)
    }
    is UIModalState.LicenseAgreement -> {
      Screen.LicenseAgreement(modalState.toolAndItem)
    }
    is UIModalState.Progress -> {
      Screen.ModalAction(modalState.message)
    }
    UIModalState.Normal -> {
      Screen.Main
    }
  }

  /**
   * Returns early for an already hidden window, so repeated hides neither restart the timer nor
   * call onWindowHidden twice.
   */
  private fun hideWindow(window: ComposeWindow) {
    Logger.info("Hiding window")
    if (!window.isVisible) {
      return
    }

    closeWindowJob?.cancel()
    closeWindowJob = launch(Dispatchers.Swing) {
      if (!settingsManager.settings.value.ui.windowMode) {
        // Window mode disposes on the next Swing turn; otherwise the reuse timeout applies, with
        // negatives clamped to 0 so that -5 disposes immediately.
        delay(settingsManager.settings.value.internal.reuseWindowTimeoutMillis.coerceAtLeast(0))
      }

      Logger.debug("Closing hidden window")
      // A failure here is logged and the remaining cleanup still runs.
      try {
        window.isVisible = false
        window.dispose()
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to close hidden window")
      }
      // Cleared so the next create installs a fresh listener.
      if (focusListener != null) {
        runCatching { window.removeWindowFocusListener(focusListener) }
        focusListener = null
      }

      composeApplicationWindow?.dispose()
      composeApplicationWindow = null
      myWindow = null
      closeWindowJob = null
      launch(Dispatchers.IO) {
        collectGarbageAfterClose()
      }
    }
    // This takes effect right away, while the disposal launched above waits for its turn on the
    // Swing dispatcher.
    window.isVisible = false
    onWindowHidden()
    launch(Dispatchers.IO) {
      collectGarbageAfterHide()
    }
  }

  /**
   * Registers back, settings, update check and quit, plus the kitchen-sink screen only in snapshot
   * builds or when the internal setting allows it; every action except back returns true.
   */
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationManager: ApplicationManager,
    settingsManager: SettingsManager,
  ) {
    window.addShortcut(navigateBack, action = navigateBackAction(navigator, this, window))

    window.addShortcut(navigateToSettings) {
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.HOTKEY
      }
      navigator.navigate(Screen.Settings())
      true
    }

    if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(navigateToKitchenSink) { navigator.navigate(Screen.KitchenSink); true }
    }

    window.addShortcut(checkForUpdates) {
      // The launch uses this ToolboxWindow's IO scope, so the key handler returns true without
      // waiting for the refresh.
      launch { applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
      true
    }

    window.addShortcut(quitApp) {
      // Exit runs in a coroutine, and the shortcut reports the key as handled straight away.
      launch { exitGracefully(statisticsManager, "Quit shortcut") }
      true
    }
  }

  /** Esc: back to the previous screen; on Main, where there is none, it hides the window. */
  private fun navigateBackAction(
    navigator: Navigator,
    scope: CoroutineScope,
    window: ComposeApplicationWindow,
  ): () -> Boolean = {
    navigator.back() || navigator.current.value == Screen.Main &&
      (window.window as? ComposeWindow)?.also { scope.launch(Dispatchers.Swing) { hideWindow(it) } } != null
  }

  /**
   * Picks the screen whose bounds contain the point, or the first screen otherwise; with no
   * screens, first() throws and the catch returns a null rectangle with zero insets, which makes
   * fitWindowIntoScreen skip clamping.
   */
  private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> = try {
    val allScreens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }

    Logger.info("Available screens ${allScreens.joinToString(transform = ToolboxWindowDisplaySize)}")

    val relevant = allScreens.firstOrNull { it.bounds.contains(location.x, location.y) }
                   ?: allScreens.first()

    val rect = relevant.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(relevant)
    Logger.info("Display size $rect with insets $insets for $location")
    rect to insets
  }
  catch (t: Throwable) {
    Logger.warn("Cannot get display size: ${t.message}")
    null to Insets(0, 0, 0, 0)
  }
}
