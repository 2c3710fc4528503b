/*
 * Supplies shared test doubles and a lazily wired set of services. notUsed builds a reflective
 * proxy for an interface T: equals compares identity, hashCode uses identityHashCode, and any
 * other call returns the value listed under its method name, including null. An unlisted name
 * throws, and overloads share one answer because only the name is matched. unusedShellScripts,
 * noAccounts and noEnterpriseConfig are fixed objects for parts the code under test needs but does
 * not exercise. ToolboxServices wires the application's managers over one data folder, with lazy
 * fields that read the open properties only on first use, so an overriding subclass must set its
 * parts before that use.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update

/** A part the code under test is handed: each call answers from [answers] by method name, any other fails. */
inline fun <reified T> notUsed(vararg answers: Pair<String, Any?>): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args[0]
      "hashCode" -> System.identityHashCode(proxy)
      else -> answers.toMap().let { if (method.name in it) it[method.name] else error("${method.name} not used") }
    }
  } as T

/** Passed through by the settings manager and never called by it. */
val unusedShellScripts: OsShellScriptsManager = object : OsShellScriptsManager {
  // Each member throws only when used, not when the object is created, so the object can be passed
  // around freely.
  override val defaultPath get() = error("not used")
  override fun shellScriptsLocation(settings: SelfSettings) = error("not used")
  override fun validateShellPath(path: String) = error("not used")
}

/** No one is signed in. */
val noAccounts: AccountManager = object : AccountManager {
  // No providers, and an event flow that completes at once without emitting anything.
  override val providers = emptyList<AccountProvider<*>>()
  override val authEvent = emptyFlow<AuthEvent>()
}

/** No enterprise configuration is in force. */
val noEnterpriseConfig: EnterpriseConfigManager = object : EnterpriseConfigManager,
  CoroutineScope by CoroutineScope(EmptyCoroutineContext) {
  // The configuration stays null and accept ignores its argument, so no enterprise rules ever
  // apply.
  override val solidConfig = MutableStateFlow<TbeMachineConfig?>(null)
  override val configPath: Path? = null
  override fun accept(config: TbeMachineConfig) {}
}

/**
 * The managers `createToolboxServices` joins, over the data folder [dir] and the feed at the `toolbox.feed.url`
 * property, tools installing into `apps` there when [installs]. A test overrides the parts it puts in their place;
 * the parts that take one are made when first used.
 */
open class ToolboxServices(val dir: File, installs: Boolean = true) {
  /**
   * Eager fields depend on dir alone, so they exist as soon as the object is created.
   */
  val storage = StorageManagerImpl(dir / ".storage.json", false)
  val keychain = KeychainImpl(selectBackend(dir, null))
  val channelSettings = ChannelSettingsManager()
  /**
   * A getter and not a stored value, so an override is picked up whenever settings is first built.
   */
  open val shellScripts: OsShellScriptsManager get() = unusedShellScripts
  /**
   * Lazy so that shellScripts is read after a subclass is fully constructed. With installs, the
   * install location is set to dir/apps before any other part sees the settings.
   */
  val settings by lazy {
    SettingsManagerImpl(dir / ".settings.json", storage, keychain, shellScripts).apply {
      if (installs) settings.update { it.copy(installLocation = (dir / "apps").path) }
    }
  }
  val ui = UIGlobalState()
  val notifications = LoggingNotifications()
  val progress = ProgressManager()
  val certificates by lazy { CertificateManagerImpl(settings, ui, dir / "certificates.p12") }
  /**
   * Delegates to the real manager but sends downloads to dir/downloads, which is created on every
   * call if it is missing.
   */
  val downloads: DownloadManager by lazy {
    object : DownloadManager by DownloadManagerImpl(settings, certificates, ui) {
      override fun getDownloadDirectory() = (dir / "downloads").apply { mkdirs() }
    }
  }
  val scheduler by lazy { BackgroundTaskScheduler(downloads) }
  /**
   * The default fails on any call; statistics reads it lazily, so an override in a subclass is the
   * one used.
   */
  open val osIntegration: OSIntegrationManager get() = notUsed()
  /**
   * The analytics object writes its logs under dir; the null is passed where StatisticsTest passes
   * a PerformanceMetricsImpl.
   */
  val statistics by lazy {
    StatisticsManagerImpl(
      osIntegration,
      settings,
      JetBrainsAnalyticsImpl(
        "test",
        (dir / "events.log").path,
        (dir / "sent-events.log").path,
        progress,
        settings,
        downloads,
        storage,
        null,
        keychain
      )
    )
  }
  open val enterpriseConfig: EnterpriseConfigManager get() = noEnterpriseConfig
  open val accounts: AccountManager get() = noAccounts
  /**
   * Shared by the loader and the feed location provider, so both see the same enterprise config
   * and accounts.
   */
  private val linkUpdater by lazy { LinkUpdater(enterpriseConfig, accounts) }
  val loader by lazy { ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater) }
  /**
   * Building this also builds downloads, settings and the loader on first use.
   */
  val remote by lazy {
    RemoteApplications(
      FeedFilterManagerImpl(downloads, accounts, enterpriseConfig),
      FeedLocationProvider("test-user", linkUpdater, accounts, settings, storage),
      loader,
      ApplicationFeedDownloader(accounts, settings, downloads, progress, loader, storage)
    )
  }
  val history = LocalApplicationsHistoryHolderImpl()
  val localFeed by lazy { LocalApplicationsFeed(settings, ui, notifications) }
  /**
   * Detected applications are drawn from remote, so touching locals also builds the remote feed.
   */
  val locals by lazy {
    LocalApplications(localFeed, DetectedApplicationsFeed(remote), downloads, channelSettings, accounts)
  }
  val holder = ApplicationManagerModelHolderImpl()
  open val updates: UpdateManager get() = notUsed()
  open val space: SpaceAccountProvider get() = notUsed()
  /**
   * Reads updates and space here, so a test that reaches refresher without overriding them gets
   * proxies that fail on their first call.
   */
  val refresher by lazy {
    val builder = ApplicationManagerModelBuilder(settings, channelSettings, history, locals, emptyList())
    val filters = ApplicationFilters(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter())
    ApplicationsRefresher(
      locals,
      remote,
      ModelUpdater(locals, remote, channelSettings, holder, builder, filters),
      holder,
      storage,
      updates,
      notifications,
      space
    )
  }
  val pending by lazy { ApplicationPendingActions(progress) }
  open val projects: ProjectsManager get() = notUsed()
  open val snackbar: SnackbarManager get() = notUsed()
  /**
   * Unlike the notUsed defaults, this throws on access, so reading handlers or manager without an
   * override fails at once.
   */
  open val osLinks: ApplicationHandler get() = error("osLinks not used")
  /**
   * Reads osLinks, so it throws unless osLinks is overridden.
   */
  open val handlers: List<ApplicationHandler> get() = listOf(channelSettings, osLinks)
  /**
   * Building this pulls in almost every lazy part above and reads projects, snackbar, osLinks and
   * handlers. An unset osLinks fails here, while the other defaults fail only on their first call.
   */
  val manager by lazy {
    ApplicationManagerImpl(
      locals,
      projects,
      history,
      holder,
      notifications,
      progress,
      pending,
      channelSettings,
      settings,
      storage,
      downloads,
      osLinks,
      handlers,
      LocalApplicationsActiveHandler(channelSettings, history),
      emptyList(),
      statistics,
      snackbar,
      scheduler,
      accounts,
      refresher,
      ui
    )
  }
}
