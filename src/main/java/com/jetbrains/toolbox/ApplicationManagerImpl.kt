/*
 * Carries out user actions on installed tools: starting and opening, installing, updating,
 * downgrading, rolling back, uninstalling, purging old builds, and changing settings and the
 * install location. Each action reads the current model from applicationDataHolder, works through
 * LocalApplications, the channel history, the channel settings and the handlers, and then asks the
 * refresher to rebuild the model; state maps that model into the JSON shape the UI reads.
 * Installs, updates and downgrades all pass through the private install, which checks the licence,
 * claims the channel through pendingActions, notifies the handlers and logs statistics. Lookups
 * that fail stop the call through errorResult.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.Fus
import java.util.concurrent.atomic.AtomicInteger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.ProjectsManager
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val localApplications: LocalApplications,
  projectsManager: ProjectsManager,
  private val history: LocalApplicationsHistoryHolder,
  private val applicationDataHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val channelSettingsManager: ChannelSettingsManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  downloadManager: DownloadManager,
  private val osLinks: ApplicationHandler,
  private val handlers: List<ApplicationHandler>,
  private val activeHandler: LocalApplicationsActiveHandler,
  private val sectionProviders: List<SettingsModelSectionProvider>,
  private val statisticsManager: StatisticsManager,
  snackbarManager: SnackbarManager,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  accountManager: AccountManager,
  private val refresher: ApplicationsRefresher,
  private val uiGlobalState: UIGlobalState,
) : ApplicationManager, ProtocolHandler, FeedjetTarget,
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  /**
   * Recomputed on every new model and shared eagerly, so value is current even before anyone
   * collects; each entry also carries its offered update and whether rollback and downgrade are
   * possible.
   */
  override val state = applicationDataHolder.model.map { model ->
    fun ApplicationManagerModelLocalEntry.toModel() =
      ApplicationManagerModelLocalEntryModel(
        ApplicationManagerModelRemoteFeedItem.fromFeedItem(localItem.feedItem),
        localItem.channelId,
        settingsModel,
        getDefaultUpdateItem()?.remoteItem?.let(ApplicationManagerModelRemoteFeedItem::fromFeedItem),
        rollbackItem() != null,
        downgradeItem() != null
      )
    // partition puts the entries matching the predicate first, so channels with a detected active
    // item become manual and all others local.
    val (manual, local) = model.localEntries.partition { it.localItem.isDetected }
    ModelJson(
      local = local.map { it.toModel() },
      manual = manual.map { it.toModel() },
      remote = model.remoteEntries.map { it.toJSON() }
    )
  }.stateIn(this, SharingStarted.Eagerly, ModelJson())
  override val checkingForUpdates = MutableStateFlow(CheckingForUpdatesStatus.IDLE)

  /**
   * Read anew on each access, so every action works on the model as last built rather than on a
   * copy taken earlier.
   */
  private val entries get() = applicationDataHolder.model.value.localEntries

  /**
   * Both the tool id and the channel id must match; a missing pair stops the calling action with
   * an error result.
   */
  private fun entry(id: String, channel: String) =
    entries.find { it.applicationType == id && it.localItem.channelId == channel }
      ?: errorResult("$id is not installed in $channel")

  /** The kept build of the channel that was active before the current one. */
  private fun ApplicationManagerModelLocalEntry.rollbackItem() =
    history.getHistory(localItem.channel).builds
      .dropLast(1)
      .asReversed()
      .firstNotNullOfOrNull { b -> installedItems.find { it.build == b } }

  /** The newest feed build older than the active one, to install into the channel. */
  private fun ApplicationManagerModelLocalEntry.downgradeItem() = remoteEntry?.let { remote ->
    remote.remoteItems
      .filter { Version(it.build) < Version(localItem.build) }
      .maxByOrNull { Version(it.build) }
      ?.let { remote.findInstallItem(localItem.channel, it) }
  }

  /**
   * Returns at once, because the refresh runs in this manager's own scope and outlives the caller.
   * The status goes back to IDLE even when the refresh throws.
   */
  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    launch {
      checkingForUpdates.value = CheckingForUpdatesStatus.CHECKING
      try {
        refresher.refresh()
        // After the refresh, every handler is called for the active item of every installed
        // channel.
        for (entry in entries) handlers.forEach { it.onApplicationRefresh(entry.localItem) }
      } finally {
        checkingForUpdates.value = CheckingForUpdatesStatus.IDLE
      }
    }
  }

  override suspend fun openProject(action: String, link: OpenItem, openItems: List<OpenItem>) {
    // The link is tried before the alternatives; the first installed item wins.
    val item = (listOf(link) + openItems).firstOrNull { it.installed } ?: errorResult("No installed tool opens $action")
    startApplication(item.applicationType, item.channelId, listOf(action))
  }

  override suspend fun activateApplication(id: String, channel: String, feedItem: ToolOpenItem.FeedItem?) {
    // An installed channel is simply started. Otherwise the feed build is installed into a new
    // channel and started; without a feed item, or when the install fails, the call ends quietly,
    // as installApplication already logs the failure.
    if (entries.any { it.applicationType == id && it.localItem.channelId == channel })
      return startApplication(id, channel, emptyList())
    val installed = installApplication(id, feedItem?.item?.build ?: return).getOrElse { return }
    startApplication(id, installed.channelId, emptyList())
  }

  override suspend fun startApplication(id: String, channel: String, args: List<String>) {
    // Detected Visual Studio installs are filtered out of the model, yet open their solutions.
    val item = localApplications.detectedItems.value.find { it.applicationType == id && it.channelId == channel }
      ?: entry(id, channel).localItem
    // An empty command counts as no command.
    val command = item.feedItem.`package`.command.takeUnless(String::isEmpty)
      ?: errorResult("${item.feedItem.name} has no command to start")
    // An IntelliJ-based launcher reads its VM options from the file named in <LAUNCHER NAME>_VM_OPTIONS.
    val vmOptions = item.feedItem.intelliJPlatform?.let {
      // For command bin/idea.sh the variable is IDEA_VM_OPTIONS; a tool without intelliJPlatform
      // gets no extra environment entries.
      mapOf(
        File(command).nameWithoutExtension.uppercase().replace('-', '_') + "_VM_OPTIONS" to item.getVmOptionsPath().path
      )
    }
    Processes.forkProcessNoWait(getPathUnderRootDirectory(File(item.installDir), command), args, vmOptions.orEmpty())
  }

  /** The given build of [id] into a new channel. */
  override suspend fun installApplication(id: String, build: String): Result<LocalFeedItem> = runCatching {
    // resume repeats this same public call once the licence is accepted. Failures are logged and
    // returned inside the Result, not thrown.
    val remoteEntry = applicationDataHolder.model.value.remoteEntries.find { it.applicationType == id }
      ?: errorResult("$id is not in the feed")
    install(
      remoteEntry.findInstallItem(null, id, build) ?: errorResult("$id $build is not in the feed"),
      { installApplication(id, build) }
    )
  }.onFailure { Logger.warn(it, "Install of $id $build failed") }

  /**
   * Shared by all installs, so the success or failure statistic of an attempt carries that
   * attempt's own number.
   */
  private val installAttempts = AtomicInteger()

  /**
   * Every install: into the item's target channel, else into a new one; with [changed] the new build replaces the
   * channel's active one and the handlers hear of it through that notification. A build whose licence agreement is
   * not accepted asks for it and installs nothing; once it is accepted the licence page runs [resume], the public
   * call that asked for this install.
   */
  private suspend fun install(
    installItem: InstallItem,
    resume: suspend () -> Unit,
    changed: ((LocalFeedItem, ActionProgress) -> suspend (ApplicationHandler) -> Unit)? = null
  ): LocalFeedItem {
    val agreement = installItem.remoteItem.licenseAgreement
    // Agreements are keyed by id and version, so a new version asks again. The licence modal gets
    // the tool, the build and resume, and this install then ends with an error before anything is
    // created.
    if (agreement != null && agreement.key !in storageManager.storage.value.acceptedLicenseAgreements) {
      val tool = applicationDataHolder.model.value.remoteEntries
        .find { it.applicationType == installItem.remoteItem.applicationType }
        ?: errorResult("${installItem.remoteItem.applicationType} is not in the feed")
      uiGlobalState.state.value = UIModalState.LicenseAgreement(
        ToolAndItem(tool.toJSON(), installItem.remoteItem, resume)
      )
      errorResult("The licence agreement of ${installItem.remoteItem.name} is not accepted")
    }
    // A new channel starts with a filter on the build's quality, nothing skipped, and the global
    // auto-update setting; it must exist before the action below can claim it.
    val channel = installItem.targetChannel
      ?: localApplications.createChannel(installItem.remoteItem.applicationType).also {
        channelSettingsManager.updateSettings(it,
          ChannelSettingsInitializer(
            LocalApplicationsFilter(installItem.remoteItem.quality, emptyList()),
            settingsManager.settings.value.tools.updateAllAutomatically
          )::invoke)
      }
    val title = "Installing ${installItem.remoteItem.presentableFullNameAndVersion}"
    // Null means another action holds the channel, and the install stops here.
    val progress = pendingActions.subscribe(channel, title, ActionProgress.ProgressType.NORMAL)
      ?: errorResult("Another action runs on ${installItem.remoteItem.name}")
    return progress.use {
      val remote = installItem.remoteItem
      // Taken before the try, so a failure is logged under the same attempt number as the start.
      val attempt = installAttempts.incrementAndGet()
      try {
        val item = localApplications.install(installItem, channel, handlers, progress)
        // The order is install the files, activate the build, notify the handlers, then rebuild
        // the model. changed replaces the plain installed notification, which is how update and
        // downgrade tell handlers about the swap.
        activeHandler.activate(installItem, item)
        val notify = changed?.invoke(item, progress) ?: { handler -> handler.onApplicationInstalled(item, progress) }
        for (handler in handlers) notify(handler)
        refresher.updateModel()
        statisticsManager.logger.logVararg(
          Fus.Counters.Tools.install,
          ToolInstallLogger(attempt, remote.applicationType, "install", remote.build, "success")::invoke
        )
        item
      } catch (e: Exception) {
        // The progress shows the error and the failure is logged. A channel created for this
        // install is deleted with its files, while an existing target channel is left alone. The
        // exception then goes on to the caller.
        progress.finish(e.message ?: e.toString())
        statisticsManager.logger.logVararg(
          Fus.Counters.Tools.install,
          ToolInstallLogger(attempt, remote.applicationType, "install", remote.build, "failure")::invoke
        )
        if (installItem.targetChannel == null)
          withContext(Dispatchers.IO) { channel.channelDirectory.deleteRecursively() }
        throw e
      }
    }
  }

  override suspend fun uninstallApplication(id: String, channel: String) {
    val entry = entry(id, channel)
    // Returns silently while another action runs on the channel.
    val progress = pendingActions.subscribe(
      entry.localItem,
      "Uninstalling ${entry.localItem.feedItem.name}",
      ActionProgress.ProgressType.NORMAL
    ) ?: return
    progress.use {
      handlers.forEach { it.onApplicationBeforeUninstall(entry.localItem) }
      // sortedBy on a Boolean puts false first and keeps the order otherwise, so every kept build
      // is uninstalled before the active one: [active, b1, b2] removes b1, b2, then active.
      for (item in entry.installedItems.sortedBy { it == entry.localItem }) {
        localApplications.uninstall(item, handlers)
        // The active build gets no onApplicationRemoved; handlers learn of it through the
        // UninstallNotification below.
        if (item != entry.localItem) handlers.forEach { it.onApplicationRemoved(item) }
      }
      val notification = UninstallNotification(entry.localItem)
      handlers.forEach { notification(it) }
      refresher.updateModel()
    }
  }

  override suspend fun updateApplication(id: String, channel: String) {
    val entry = entry(id, channel)
    // Does nothing without an offered update. The entry is looked up again afterwards so that
    // purge works on the model as it stands after the install, and keeps channelHistory builds.
    install(entry.getDefaultUpdateItem() ?: return, { updateApplication(id, channel) }) { item, progress ->
      UpdateNotification(item, entry, progress)::invoke
    }
    purge(entry(id, channel), settingsManager.settings.value.channelHistory)
  }

  /**
   * Each update runs on its own: one failure is logged and the remaining tools are still updated.
   */
  override suspend fun updateAllInstalledApplications() = entries.filter { it.getDefaultUpdateItem() != null }.forEach {
    runCatching { updateApplication(it.applicationType, it.localItem.channelId) }
      .onFailure { e -> Logger.warn(e, "Update of ${it.applicationType} failed") }
  }

  override suspend fun downgradeApplication(id: String, channel: String) {
    val entry = entry(id, channel)
    // Does nothing when the feed has no build older than the active one.
    install(entry.downgradeItem() ?: return, { downgradeApplication(id, channel) }) { item, progress ->
      DowngradeNotification(item, entry.localItem, progress)::invoke
    }
  }

  override suspend fun rollbackApplication(id: String, channel: String) {
    val entry = entry(id, channel)
    val channelHistory = history.getHistory(entry.localItem.channel)
    // Does nothing without a kept earlier build. The current build leaves the history and the
    // previous one becomes active; nothing here uninstalls the current build's files.
    val previous = entry.rollbackItem() ?: return
    channelHistory.remove(entry.localItem.build)
    channelHistory.setActive(previous.build)
    ActionProgress("Rolling back ${previous.feedItem.name}", ActionProgress.ProgressType.HIDDEN).use { progress ->
      handlers.forEach { it.onApplicationChanged(previous, entry.localItem, progress) }
    }
    refresher.updateModel()
  }

  override suspend fun skipDefaultUpdateItem(id: String, channel: String) {
    val entry = entry(id, channel)
    // Does nothing without an offered update; the offered build joins the channel's skipped list
    // before the model is rebuilt.
    val build = entry.getDefaultUpdateItem()?.remoteItem?.build ?: return
    channelSettingsManager.updateSettings(entry.localItem.channel) { it.filter.skipped += build }
    refresher.updateModel()
  }

  override suspend fun updateLocalApplication(id: String, channel: String) {
    val item = entry(id, channel).localItem
    handlers.forEach { it.onApplicationRefresh(item) }
  }

  override suspend fun acceptLicenseAgreement(agreement: LicenseAgreement) {
    // Only records the key and closes the modal; restarting the install is left to the licence
    // page.
    storageManager.storage.update { it.copy(acceptedLicenseAgreements = it.acceptedLicenseAgreements + agreement.key) }
    uiGlobalState.state.value = UIModalState.Normal
  }

  override fun declineLicenseAgreement(agreement: LicenseAgreement) {
    uiGlobalState.state.value = UIModalState.Normal
  }

  override suspend fun purgeOldVersions(all: Boolean) = entries.forEach {
    // all passes keep 1, which leaves only the active build, since the last history build is the
    // active one.
    purge(it, if (all) 1 else settingsManager.settings.value.channelHistory)
  }

  /** Keeps the active build and the last [keep] - 1 builds switched to before it. */
  private suspend fun purge(entry: ApplicationManagerModelLocalEntry, keep: Int) {
    // Detected tools are not managed here, so their builds are never removed.
    if (entry.localItem.isDetected) return
    // With history [A, B, C], C active, and keep 2, the kept builds are B and C and A is removed;
    // keep below 1 is raised to 1.
    val kept = history.getHistory(entry.localItem.channel).builds.takeLast(keep.coerceAtLeast(1)) +
      entry.localItem.build
    // uninstall gets no handlers here, but each handler still hears onApplicationRemoved for every
    // removed build.
    for (item in entry.installedItems.filter { it.build !in kept }) {
      localApplications.uninstall(item, emptyList())
      history.getHistory(item.channel).remove(item.build)
      handlers.forEach { it.onApplicationRemoved(item) }
    }
    refresher.updateModel()
  }

  override suspend fun saveChannelSettings(appId: String, channelName: String, settings: ChannelSettings) {
    // Only the filter, automatic install and custom name are copied from settings.
    channelSettingsManager.updateSettings(entry(appId, channelName).localItem.channel) {
      it.filter = settings.filter
      it.installAutomatically = settings.installAutomatically
      it.customName = settings.customName
    }
    osLinks.onApplicationRefresh(entry(appId, channelName).localItem)
    refresher.updateModel()
  }

  override suspend fun applySettingsModel(appId: String, channel: String, settings: ToolSettingsModel) {
    val item = entry(appId, channel).localItem
    // Channels without saved settings start from defaults; each provider writes its section of the
    // tool settings into channelSettings before saveChannelSettings stores them.
    val channelSettings = channelSettingsManager.loadChannelSettings(item) ?: ChannelSettings()
    sectionProviders.forEach { it.apply(item, channelSettings, settings) }
    saveChannelSettings(appId, channel, channelSettings)
  }

  override suspend fun openUserVmOptionsFile(appId: String, channel: String, osIntegration: OSIntegrationManager) {
    val item = entry(appId, channel).localItem
    // Called with an unchanged edit before the path is opened.
    IntelliJSettings.editChannelVmOptions(item) { it }
    osIntegration.openPath(item.getVmOptionsPath().path)
  }

  override suspend fun reorderTools(appIdsOrder: MutableList<ApplicationIdAndChannel>, channel: String) =
    settingsManager.settings.update { it.copy(ordering = it.ordering + (channel to appIdsOrder.toList())) }

  override suspend fun updateToolsInstallLocation(value: String) {
    val from = settingsManager.settings.value.getApplicationInstallDirectory()
    val to = File(value)
    // Canonical paths make two spellings of the same directory count as no move.
    if (from.canonicalFile == to.canonicalFile) return
    uiGlobalState.state.value = UIModalState.Progress("Moving tools to $value")
    try {
      withContext(Dispatchers.IO) {
        to.mkdirs()
        // Each top-level entry of the old location is moved as a whole; a failing move ends in the
        // catch below before the new location is saved.
        from.listFiles().orEmpty().forEach { Files.move(it.toPath(), (to / it.name).toPath()) }
      }
      // The location is saved only after every move, then installed tools are read again and OS
      // links rewritten.
      settingsManager.settings.update { it.copy(installLocation = to.path) }
      refresher.refreshInstalledApplications()
      bulkUpdateOSLinks()
    } catch (e: Exception) {
      Logger.error(e, "Failed to move the tools to $value")
      notifications.showInfoMessage("Failed to move the tools to $value: ${e.message}")
    } finally {
      // The progress modal closes whether the move worked or not.
      uiGlobalState.state.value = UIModalState.Normal
    }
  }

  /** `jetbrains://<tool id>/...` starts that installed tool with the URL. */
  override suspend fun handle(url: URI): Boolean {
    // The first channel of that tool in model order wins; false tells the caller the URL was not
    // handled.
    val entry = entries.firstOrNull { it.applicationType == url.host } ?: return false
    startApplication(entry.applicationType, entry.localItem.channelId, listOf(url.toString()))
    return true
  }

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem): Boolean {
    // Unlike activateApplication, an install failure is thrown here rather than swallowed.
    installApplication(feedItem.applicationType, feedItem.build).getOrThrow()
    return true
  }

  fun getUpdatesCount() = entries.count { it.getDefaultUpdateItem() != null }

  /** The entries with an update whose channel installs updates automatically. */
  fun getAutoUpdateEntries() =
    entries.filter {
      // Channels without saved settings count as not installing automatically.
      it.getDefaultUpdateItem() != null &&
        channelSettingsManager.loadChannelSettings(it.localItem.channel)?.installAutomatically == true
    }

  /**
   * Detected tools are skipped; every other channel's active item gets its OS links refreshed.
   */
  suspend fun bulkUpdateOSLinks() = entries
    .filterNot { it.localItem.isDetected }
    .forEach { osLinks.onApplicationRefresh(it.localItem) }

  /** Counts the switches of channels' automatic updates, so that [AutoUpdateManager] looks for updates again. */
  val autoUpdateSwitches = MutableStateFlow(0)

  suspend fun setAutoUpdateAllTools(value: Boolean) {
    entries.filterNot { it.localItem.isDetected }.forEach {
      channelSettingsManager.updateSettings(it.localItem.channel) { settings -> settings.installAutomatically = value }
    }
    // Bumped once per call, even when no channel's setting changed.
    autoUpdateSwitches.update { it + 1 }
  }

  /**
   * Never returns; every hour it schedules a refresh, and that refresh runs in its own coroutine.
   */
  suspend fun periodicChecks(): Nothing = backgroundTaskScheduler.repeat(1.hours) {
    scheduleApplicationsListRefresh(ModelUpdateReason.PERIODIC)
  }

  /**
   * A tool without activation data dominates no other tool.
   */
  companion object {
    /** The installed tools that take over the projects of [applicationType]. */
    fun findDominatingActivationItem(localItems: List<ApplicationManagerModelLocalEntry>, applicationType: String) =
      localItems.filter { applicationType in it.localItem.feedItem.activation?.dominates.orEmpty() }
  }
}

/**
 * Stored among the accepted agreements, so each version of an agreement has to be accepted on its
 * own.
 */
private val LicenseAgreement.key get() = "$id:$version"
