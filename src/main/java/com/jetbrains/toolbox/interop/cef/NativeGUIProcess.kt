/*
 * Wires up the application's whole service graph in one function, which builds each manager in
 * dependency order and passes shared instances to everything that needs them. Shared instances
 * include the settings manager, storage manager, download manager, progress manager and UI global
 * state. Configuration read from the storage and settings files in the local data directory feeds
 * the keychain, accounts, feeds and application managers, and finally the window and tray icon.
 * Long-running work is started as coroutines launched on the owning managers, so construction goes
 * on while that work runs. A system integration run returns a headless API early; otherwise the
 * result is a NativeApi that routes protocol links and command line arguments.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.IntelliJProjectSource
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.NotificationsMac
import com.jetbrains.toolbox.NotificationsWindows
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SpaceProjectSource
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.oauth.space.SpaceLoginProtocolHandler
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.TbePluginManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLanguage
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.shell.OSShellLaunchers
import com.jetbrains.toolbox.shell.OSShellLaunchersEvents
import com.jetbrains.toolbox.shell.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManagerImpl

import compose.SnackbarManagerImpl

import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * File name relative to the statistics directory; it is joined to that directory and made
 * canonical before being passed to the analytics service below.
 */
const val EVENT_LOG_RELATIVE_PATH = "events.log"
/**
 * Companion to the events log name, resolved against the same statistics directory and handed to
 * analytics as its second path.
 */
const val SENT_EVENT_LOG_RELATIVE_PATH = "sent-events.log"

/**
 * Builds and returns the native API for the process. The order of construction matters, because
 * most constructors take services created above them. The function may return a
 * HeadlessAppNativeApi before any analytics, accounts or UI exist, or a full NativeApi after the
 * window, tray and background coroutines are set up.
 */
@Suppress("unused")
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    // Tells JNA not to extract its bundled native library; it is set first so it is in place
    // before any later setup in this function can touch JNA.
    System.setProperty("jna.nounpack", "true")
    val filters = ApplicationFilters(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter())

    // Creates the local data directory before any file inside it is used (.storage.json,
    // .settings.json, accounts.json); the mkdirs result is ignored, so an existing directory is
    // not an error.
    StandardPaths.getAppLocalDataLocationFile().mkdirs()
    val toolboxLog = logsDirectory.div("toolbox.log")
    val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, toolboxLog)

    // The second argument is true when the command line asks for install mode or system
    // integration, and false for a normal start.
    val storageManager = StorageManagerImpl(StandardPaths.getAppLocalDataLocationFile().div(".storage.json"),
        commandLine.isInstallMode() || commandLine.isIntegrateIntoSystem())

    // The backend is chosen from the data directory and the preferred keychain in storage; that
    // value is read here, before the update below overwrites the backend field.
    val keychain = KeychainImpl(selectBackend(StandardPaths.getAppLocalDataLocationFile(),
        storageManager.storage.value.preferredKeychain))
    // Records the backend actually selected into storage, so the stored state matches the keychain
    // in use even if it differs from the preferred one.
    storageManager.storage.update {
        it.copy(keychainBackend = keychain.backend)
    }

    val channelSettingsManager = ChannelSettingsManager()
    val shellEnvironment = ShellEnvironment()
    // The shell scripts manager is built before the settings manager because SettingsManagerImpl
    // takes it as a dependency.
    val osShellScriptsManager = OsShellScriptsManagerImpl(shellEnvironment, osIntegrationManager, channelSettingsManager)
    val selfSettingsManager = SettingsManagerImpl(
        StandardPaths.getAppLocalDataLocationFile().div(".settings.json"), storageManager, keychain,
        osShellScriptsManager)
    val endUserAgreementManager = EndUserAgreementManagerImpl()
    val onboardingManager = OnboardingManagerImpl(storageManager)
    val uiGlobalState = UIGlobalState()
    // Linux is tested first, then Windows, then Mac; on any other OS notifications fall back to
    // LoggingNotifications.
    val notifications: Notifications = if (OS.isLinux) NotificationsLinux(uiGlobalState)
        else if (OS.isWindows) NotificationsWindows(uiGlobalState)
        else if (OS.isMac) NotificationsMac(uiGlobalState)
        else LoggingNotifications()
    val localFeed = LocalApplicationsFeed(selfSettingsManager, uiGlobalState, notifications)
    val progressManager = ProgressManager()
    val certificateManager = CertificateManagerImpl(selfSettingsManager, uiGlobalState)
    val enterpriseConfigManager = EnterpriseConfigManagerImpl(certificateManager)
    val downloadManager = DownloadManagerImpl(selfSettingsManager, certificateManager, uiGlobalState)
    // The scheduler is given the download manager; the same scheduler instance is later shared by
    // the account manager, service manager and application manager.
    val backgroundTaskScheduler = BackgroundTaskScheduler(downloadManager)

    // Startup tasks run before analytics, accounts or the UI exist, so an integration-only run
    // creates none of them.
    try {
        // A true result means this run integrated the app into the system; the process then gets a
        // HeadlessAppNativeApi and none of the rest of the setup runs.
        if (osIntegrationManager.performStartupTasks(selfSettingsManager)){
            Logger.info("Integrated into system")
            return HeadlessAppNativeApi()
        }

    }catch (t : Throwable){
        // Any Throwable, including Errors, is only logged, and setup then goes on down the full UI
        // path as if the tasks had returned false.
        Logger.error(t, "Failed to perform startup tasks")
    }


    // The statistics directory is created eagerly so the canonical event log paths below resolve
    // inside an existing directory.
    val statisticsLocation = File(StandardPaths.getAppLocalDataLocation(), "statistics").also { it.mkdirs() }
    // Metrics are optional: if the constructor throws an Exception, null is passed to analytics
    // instead. Errors are not caught here.
    val performanceMetrics = try {
        PerformanceMetricsImpl()
    }
    catch (ex: Exception) {
        Logger.error(ex, "Failed to initialize performance metrics")
        null
    }
    val jetBrainsAnalytics = JetBrainsAnalyticsImpl(
        deviceId(),
        statisticsLocation.div(EVENT_LOG_RELATIVE_PATH).canonicalPath,
        statisticsLocation.div(SENT_EVENT_LOG_RELATIVE_PATH).canonicalPath,
        progressManager, selfSettingsManager, downloadManager, storageManager, performanceMetrics,
        keychain
    )
    val statisticsManager = StatisticsManagerImpl(
        osIntegrationManager,
        selfSettingsManager,
        jetBrainsAnalytics
    )
    // One TimeProvider and one ClientProvider are shared by the JetBrains, Space and enterprise
    // account providers.
    val timeProvider = TimeProvider()
    val clientProvider = ClientProvider(timeProvider, SecurityCodeProvider())
    val intellijPreferenceManager = IntellijPreferenceManager()
    val jetBrainsAccountProvider = JetBrainsAccountProviderImpl(
        selfSettingsManager,
        intellijPreferenceManager,
        notifications,
        statisticsManager,
        clientProvider,
        keychain,
        downloadManager,
        osIntegrationManager,
        progressManager,
        timeProvider
    )
    // Path of the accounts file, consumed only by AccountManagerImpl below.
    val accountsFile = StandardPaths.getAppLocalDataLocationFile().div("accounts.json")
    val spaceAccountProvider = SpaceAccountProviderImpl(
        clientProvider,
        keychain,
        downloadManager,
        osIntegrationManager,
        statisticsManager,
        notifications,
        timeProvider,
        SpaceDetailsProvider
    )
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(selfSettingsManager, enterpriseConfigManager,
        notifications, uiGlobalState)

    val enterpriseAccountProvider = ToolboxEnterpriseAccountProviderImpl(
        downloadManager,
        keychain,
        osIntegrationManager,
        notifications,
        timeProvider,
        enterpriseConfigManager,
        statisticsManager,
        clientProvider
    )

    // The account manager owns the three providers, listed here in the order Space, JetBrains,
    // enterprise.
    val accountManager = AccountManagerImpl(
        accountsFile,
        WindowsKeychainFixer(storageManager, keychain = keychain),
        backgroundTaskScheduler,
        listOf(
            spaceAccountProvider,
            jetBrainsAccountProvider,
            enterpriseAccountProvider
        ),
        statisticsManager)

    val signatureManager = SignatureManager()
    // dump() is called once, right after construction; the same Capabilities instance then goes to
    // the feed loader, update filter and update manager.
    val capabilities = Capabilities().also { it.dump() }
    // The single LinkUpdater is shared by the feed JSON loader and the feed location provider.
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val applicationFeedJSONLoader = ApplicationFeedJSONLoader(signatureManager, capabilities, linkUpdater)

    val applicationFeedDownloader = ApplicationFeedDownloader(
        accountManager, selfSettingsManager, downloadManager, progressManager, applicationFeedJSONLoader, storageManager
    )

    val feedFilterManager = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)

    val feedLocationProvider = FeedLocationProvider(
        userIdOnMachine(),
        linkUpdater,
        accountManager,
        selfSettingsManager,
        storageManager
    )
    // RemoteApplications combines feed filtering, feed location, JSON loading and downloading; it
    // is the remote source for detected apps, services, updates, model updates and refreshes.
    val remoteApplications = RemoteApplications(feedFilterManager, feedLocationProvider, applicationFeedJSONLoader, applicationFeedDownloader)
    val osLinks = osIntegrationManager.createActivationHandler(channelSettingsManager, selfSettingsManager)
    val shellLinks = OSShellLaunchers(selfSettingsManager, osShellScriptsManager)

    val localApplicationsHistoryHolder = LocalApplicationsHistoryHolderImpl()

    // Detected applications are derived from the remote applications feed, and then merged with
    // the local feed inside LocalApplications.
    val detectedApplicationsFeed = DetectedApplicationsFeed(remoteApplications)

    val localApplications = LocalApplications(localFeed, detectedApplicationsFeed, downloadManager,
        channelSettingsManager, accountManager)

    val applicationDataHolder = ApplicationManagerModelHolderImpl()
    val intelliJProjectSource = IntelliJProjectSource(applicationDataHolder, ProjectCache(), osIntegrationManager)
    val spaceProjectSource = SpaceProjectSource(downloadManager, spaceAccountProvider, timeProvider)
    // The Visual Studio project source is added only on Windows, giving three sources there and
    // two elsewhere.
    val projectSources = if (OS.isWindows) {
        listOf(
            intelliJProjectSource,
            spaceProjectSource,
            VisualStudioProjectSource(applicationDataHolder, localApplications)
        )
    } else {
        listOf(
            intelliJProjectSource,
            spaceProjectSource
        )
    }

    val spaceService = SpaceServiceImpl(spaceAccountProvider, SpaceInstanceVerifier(downloadManager))
    // The service manager is given two services, Space and Datalore, plus the remote applications,
    // statistics manager and task scheduler.
    val serviceManager = ServiceManagerImpl(
        services = listOf(
            spaceService,
            DataloreServiceImpl(storageManager)
        ),
        remoteApplications = remoteApplications,
        statisticsManager = statisticsManager,
        backgroundTaskScheduler = backgroundTaskScheduler
    )
    val spaceVcsInfoProvider = SpaceVcsInfoProvider(spaceService, HostResolver())
    val projectsManager = ProjectsManagerImpl(
        projectSources = projectSources,
        settingsManager = selfSettingsManager,
        statisticsManager = statisticsManager,
        spaceVcsInfoProvider = spaceVcsInfoProvider
    )

    // This one pending-actions instance is shared by the update manager, enterprise handler,
    // application manager, Fleet handler, IntelliJ notifier and auto-update manager.
    val pendingActions = ApplicationPendingActions(progressManager)
    val intelliJPluginsManager = IntelliJPluginsProxyImpl(localApplications, accountManager, selfSettingsManager, downloadManager)
    val snackbarManager = SnackbarManagerImpl(statisticsManager)
    val updateManagerLocalApplicationsFilter = UpdateManagerLocalApplicationsFilter(remoteApplications, selfSettingsManager, capabilities, Build.version)
    val updateManager = UpdateManagerImpl(
        remoteApplications, localApplications, localFeed, notifications, progressManager,
        pendingActions, selfSettingsManager, capabilities, statisticsManager, updateManagerLocalApplicationsFilter,
        uiGlobalState, snackbarManager, commandLine, storageManager
    )

    // The same provider list goes to both the model builder and ApplicationManagerImpl, so both
    // see the same four settings sections.
    val settingsModelSectionProviders = listOf(
        IntelliJSettingsModelSectionProvider(channelSettingsManager, intelliJPluginsManager),
        ReSharperSettingsModelSectionProvider(),
        OSShellLaunchersSettingsModelSectionProvider(selfSettingsManager, osShellScriptsManager),
        CustomNameSettingsModelSectionProvider(applicationDataHolder)
    )
    val applicationManagerModelBuilder = ApplicationManagerModelBuilder(
            selfSettingsManager, channelSettingsManager, localApplicationsHistoryHolder, localApplications,
            settingsModelSectionProviders)
    val applicationModelUpdater = ModelUpdater(
        localApplications, remoteApplications, channelSettingsManager, applicationDataHolder, applicationManagerModelBuilder, filters
    )

    // The refresher ties local and remote applications to the model updater and data holder; the
    // enterprise handler, application manager and version checker receive it.
    val refresher = ApplicationsRefresher(localApplications, remoteApplications, applicationModelUpdater, applicationDataHolder,
        storageManager, updateManager, notifications, spaceAccountProvider)
    val tbePluginManager = TbePluginManager(downloadManager, channelSettingsManager, progressManager)

    val enterpriseApplicationHandler =  EnterpriseApplicationHandler(downloadManager, enterpriseConfigManager,
        accountManager, pendingActions, channelSettingsManager, localApplications,
        localApplicationsHistoryHolder, intelliJPluginsManager, tbePluginManager, refresher)

    // Seven handlers are handed to ApplicationManagerImpl as one list; the channel settings
    // manager is itself the first handler.
    val handlers = listOf(
        channelSettingsManager,
        osLinks,
        shellLinks,
        IntelliJSettings(localApplications, intelliJPluginsManager),
        enterpriseApplicationHandler,
        ReSharperInstaller(channelSettingsManager, localApplications, progressManager),
        UninstallFeedbackHandler(localApplications, uninstallFeedbackAction(uiGlobalState, snackbarManager, osIntegrationManager)))

    val localApplicationsActiveHandler = LocalApplicationsActiveHandler(channelSettingsManager, localApplicationsHistoryHolder)
    val applicationDiskUsage = ApplicationDiskUsageImpl(downloadManager, statisticsManager, selfSettingsManager)
    val applicationManager = ApplicationManagerImpl(localApplications, projectsManager, localApplicationsHistoryHolder,
        applicationDataHolder, notifications, progressManager, pendingActions, channelSettingsManager,
        selfSettingsManager, storageManager, downloadManager, osLinks, handlers, localApplicationsActiveHandler, settingsModelSectionProviders,
            statisticsManager, snackbarManager, backgroundTaskScheduler, accountManager, refresher, uiGlobalState
    )
    EnterpriseAppVersionChecker(enterpriseConfigManager, downloadManager, refresher, updateManager, snackbarManager)
    // Each task below runs inside a coroutine launched on its owner, so these calls do not block the
    // rest of this setup.
    serviceManager.launch {
        runDataloreMigration(serviceManager, applicationManager, localApplications, snackbarManager, uiGlobalState)
    }

    // Inside this coroutine the disk usage observer is started first, and the model collector runs
    // in a child coroutine so its collect() does not hold up the rest. The OS integration startup
    // call comes last.
    applicationManager.launch {
        applicationDiskUsage.observe()
        launch {
            ModelCollector(
                applicationDataHolder,
                projectsManager,
                notifications,
                applicationManager,
                applicationDiskUsage,
                osIntegrationManager
            ).collect()
        }
        applicationDataHolder.launch {
            // scope is the outer applicationManager coroutine (this@launch), not the inner one;
            // the callback rebuilds the dock and taskbar menu from the model's current value.
            applicationDataHolder.observe(scope = this@launch, applicationManager = applicationManager, projectsManager = projectsManager) {
                notifications.updateDockAndTaskBarGlobalMenu(applicationDataHolder.model.value)
            }
        }
        osIntegrationManager.startup(applicationManager)
    }

    OSShellLaunchersEvents(shellLinks, channelSettingsManager, selfSettingsManager, localApplications, localApplicationsHistoryHolder)

    // The feedjet manager notifies both the update manager and the application manager, and is
    // also the first entry in the protocol handler list.
    val feedjetManager = FeedjetManagerImpl(downloadManager, progressManager, listOf(updateManager, applicationManager), notifications, applicationFeedJSONLoader, uiGlobalState)
    val fleetManager = FleetManager(applicationManager, localApplications, remoteApplications, channelSettingsManager)
    val fleetProtocolHandler = FleetProtocolHandler(
        localApplications,
        remoteApplications,
        pendingActions,
        notifications,
        uiGlobalState,
        fleetManager,
        applicationManager,
        osIntegrationManager
    )
    val spaceLoginProtocolHandler = SpaceLoginProtocolHandler(serviceManager)

    // Protocol links are dispatched across seven handlers, in the order listed.
    val protocolHandler = JetBrainsProtocolHandler(
        listOf(
            feedjetManager,
            fleetProtocolHandler,
            spaceLoginProtocolHandler,
            accountManager,
            InternalModeProtocolHandler(selfSettingsManager, notifications),
            enterpriseInvitationManager, applicationManager,
        )
    )
    // The startup refresh is launched only after every manager and handler above exists, so it can
    // use all of them.
    applicationManager.launch {
        StartupRefresher(
            enterpriseConfigManager,
            remoteApplications,
            localApplications,
            applicationManager,
            storageManager,
            projectsManager
        ).run()
    }

    // The check uses != false, so an unset (null) or true setting enables the notifier, and only
    // an explicit false turns it off.
    if (selfSettingsManager.settings.value.internal.intelliJNotifications != false) {
        IntelliJUpdateNotifier(applicationManager, applicationDataHolder, pendingActions, updateManager, statisticsManager)
    }

    // Constructed with an empty trailing lambda; the returned instance is not stored.
    AutoUpdateManager(updateManager, selfSettingsManager, applicationManager, progressManager, pendingActions,
        applicationDataHolder
    ) {
    }

    selfSettingsManager.launch {
        watchSettingsChanges(selfSettingsManager, projectsManager, osIntegrationManager, statisticsManager,
            localFeed, localApplications, applicationManager)
    }

    applicationManager.launch {
        applicationManager.periodicChecks()
    }

    accountManager.launch {
        watchAuthEvents(accountManager, notifications, uiGlobalState)
    }

    // The language is taken from the settings value current at this moment.
    setupLanguage(selfSettingsManager.settings.value.ui.language)

    val themeManager = ThemeManagerImpl(selfSettingsManager)

    // A graphics API given on the command line is written into the stored settings, so the check
    // below sees it; with no such option the stored value is kept.
    commandLine.graphicsApi?.let { commandLineGraphicsApi -> selfSettingsManager.settings.update {
        it.copy(internal = it.internal.copy(graphicsApi = commandLineGraphicsApi))
    } }

    // For example, a non-default value such as one set from the command line puts its skikoName
    // into skiko.renderApi; Default leaves the property unset so Skiko picks its own renderer.
    // Skiko reads these properties when rendering initializes, so they are set before the window
    // is built.
    selfSettingsManager.settings.value.internal.graphicsApi.let {
        if (it != GraphicsApi.Default) {
            System.setProperty("skiko.renderApi", it.skikoName)
        }
    }

    System.setProperty("skiko.win.exception.logger.enabled", "true")
    // Automatic DPI handling is turned on only for Linux.
    if (OS.isLinux) {
        System.setProperty("skiko.linux.autodpi", "true")
    }

    val window = ToolboxWindow(
        WindowOpenedAction(applicationManager, statisticsManager, uiGlobalState, projectsManager),
        WindowHiddenAction(statisticsManager, uiGlobalState),
        themeManager,
        applicationManager, projectsManager, accountManager, updateManager, applicationDiskUsage, osIntegrationManager,
        snackbarManager, selfSettingsManager, storageManager, feedjetManager, endUserAgreementManager,
        ResourceLoader(downloadManager, progressManager), statisticsManager, enterpriseConfigManager,
        enterpriseInvitationManager, serviceManager, onboardingManager, osShellScriptsManager, uiGlobalState)
    // The tray is disabled only for snapshot debug runs started without the launcher
    val enableTray = !Build.isSNAPSHOT || !commandLine.isDebug() || System.getenv("TOOLBOX_DEBUG_WITHOUT_LAUNCHER") != "true"
    // The tray icon object is always created; enableTray is passed in rather than skipping
    // construction.
    val trayIcon = TrayIcon(enableTray, themeManager, uiGlobalState, window,
        TrayIconQuitAction(uiGlobalState, statisticsManager)
    )

    // Four UI coroutines share uiGlobalState as their owner: global UI state, UI events, progress
    // display and window events.
    uiGlobalState.launch {
        observeGlobalUiState(uiGlobalState, window, trayIcon)
    }

    uiGlobalState.launch {
        collectUiEvents(
            uiGlobalState,
            snackbarManager,
            certificateManager,
            applicationManager,
            selfSettingsManager,
            window
        )
    }

    uiGlobalState.launch {
        watchProgresses(progressManager, uiGlobalState, snackbarManager, applicationManager)
    }

    uiGlobalState.launch {
        handleWindowEvents(uiGlobalState, window)
    }

    // When started minimized, the window is not shown at the tray icon.
    if (!commandLine.isMinimize()) {
        uiGlobalState.launch {
            showWindowAtTrayIcon(trayIcon, window)
        }
    }
    SwingUtilities.invokeLater {
        Thread.currentThread().contextClassLoader
    }

    // The global hotkey needs the tray icon, so it exists only when the tray is enabled. It starts
    // from the current hotkey setting, and the collector below then follows later setting changes.
    if (enableTray) {
        val hotkey = GlobalHotkey(trayIcon, hotkeyTrigger = GlobalHotkeyAction(trayIcon, window))
        hotkey.setHotkey(selfSettingsManager.settings.value.ui.hotkey)
        selfSettingsManager.launch {
            collectHotkeySettings(selfSettingsManager, hotkey)
        }
    }
    // Log cleanup runs first, and only then does the i18n refresh start, since both run in order
    // inside one coroutine.
    applicationManager.launch {
        cleanupLogs()
        refreshApplicationsOnI18nChange(applicationManager)
    }

    val enterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManager(localApplications, accountManager, enterpriseConfigManager, downloadManager)
    // The trailing lambda creates a fresh NativeApiAction for the tray icon and window on each
    // call and invokes it at once.
    val nativeApi = NativeApi(false, enterpriseIntelliJAuthManager, protocolHandler){
        NativeApiAction(trayIcon, window)()
    }

    // Arguments are logged only after passing through blurTokens, then handled with isFirstLaunch
    // set to false; with no arguments, nothing is handled here.
    if (commandLine.arguments.isNotEmpty()) {
        Logger.info("Processing command line args: ${nativeApi.blurTokens(commandLine.arguments)}")
        nativeApi.handleCommandLineArguments(commandLine.arguments, isFirstLaunch = false)
    }
    return nativeApi
}
