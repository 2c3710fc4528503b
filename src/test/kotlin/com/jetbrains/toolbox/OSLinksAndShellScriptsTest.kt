package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.shell.OSShellLaunchers
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes

class OSLinksAndShellScriptsTest {
  private val dir: File = Files.createTempDirectory("links-scripts").toFile()
  private val server = StandInServer(0).apply { addFeedRoutes() }.start()

  @AfterTest
  fun cleanUp() {
    server.stop()
    dir.deleteRecursively()
  }


  @Test
  fun `installing writes a desktop entry and a shell script that starts the tool, uninstalling removes both`() = runBlocking {
    val applications = dir / "applications"
    val scripts = (dir / "bin").apply { mkdirs() }
    val channelSettings = ChannelSettingsManager()
    val shellScripts = OsShellScriptsManagerImpl(
      ShellEnvironment(systemPath = scripts.path),
      notUsed(),
      channelSettings
    )
    val storage = StorageManagerImpl(dir / ".storage.json", false)
    val settings = SettingsManagerImpl(
      dir / ".settings.json",
      storage,
      KeychainImpl(selectBackend(dir, null)),
      shellScripts
    )
    settings.settings.value = settings.settings.value.copy(installLocation = (dir / "apps").path,
      shellScripts = SelfSettings.ShellScriptsSettings(enabled = true, location = scripts.path))
    val ui = UIGlobalState()
    val notifications = LoggingNotifications()
    val downloads = object : DownloadManager by DownloadManagerImpl(
      settings,
      CertificateManagerImpl(settings, ui, dir / "certificates.p12"),
      ui
    ) {
      override fun getDownloadDirectory() = (dir / "downloads").apply { mkdirs() }
    }
    val linkUpdater = LinkUpdater(noEnterpriseConfig, noAccounts)
    val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater)
    val remote = RemoteApplications(FeedFilterManagerImpl(downloads, noAccounts, noEnterpriseConfig),
      FeedLocationProvider("test-user", linkUpdater, noAccounts, settings, storage), loader,
      ApplicationFeedDownloader(noAccounts, settings, downloads, ProgressManager(), loader, storage))
    System.setProperty("toolbox.feed.url", server.baseUrl + FEED_PATH)
    val history = LocalApplicationsHistoryHolderImpl()
    val locals = LocalApplications(
      LocalApplicationsFeed(settings, ui, notifications),
      DetectedApplicationsFeed(remote),
      downloads,
      channelSettings,
      noAccounts
    )
    val holder = ApplicationManagerModelHolderImpl()
    val builder = ApplicationManagerModelBuilder(settings, channelSettings, history, locals, emptyList())
    val filters = ApplicationFilters(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter())
    val refresher = ApplicationsRefresher(
      locals,
      remote,
      ModelUpdater(locals, remote, channelSettings, holder, builder, filters),
      holder,
      storage,
      notUsed(),
      notifications,
      notUsed()
    )
    val osLinks = OSLinksLinux(applications.path, channelSettings)
    val pending = ApplicationPendingActions(ProgressManager())
    val statistics = StatisticsManagerImpl(
      notUsed(),
      settings,
      JetBrainsAnalyticsImpl(
        "test",
        (dir / "events.log").path,
        (dir / "sent-events.log").path,
        ProgressManager(),
        settings,
        downloads,
        storage,
        null,
        KeychainImpl(selectBackend(dir, null))
      )
    )
    val manager = ApplicationManagerImpl(
      locals,
      notUsed(),
      history,
      holder,
      notifications,
      ProgressManager(),
      pending,
      channelSettings,
      settings,
      storage,
      downloads,
      osLinks,
      listOf(channelSettings, osLinks, OSShellLaunchers(settings, shellScripts)),
      LocalApplicationsActiveHandler(channelSettings, history),
      emptyList(),
      statistics,
      notUsed(),
      BackgroundTaskScheduler(downloads),
      noAccounts,
      refresher,
      ui
    )
    try {
      refresher.refresh()
      waitUntil { manager.state.value.remote.any { it.feedItem.applicationType == "demo-ide" } }
      val ide = manager.installApplication("demo-ide", "200.1").getOrThrow()

      val entry = applications.listFiles().orEmpty().single { it.name.endsWith(".desktop") }
      assertEquals(
        "jetbrains-demo-ide.desktop",
        entry.name,
        "a feed item without a StartupWMClass is named after its type"
      )
      manager.saveChannelSettings("demo-ide", ide.channelId, ChannelSettings().apply { customName = "My IDE" })
      val desktop = parseDesktopFile(entry)
      assertEquals("My IDE", desktop["Name"], "a custom name reaches the desktop entry at once")
      assertEquals("\"${File(ide.installDir).canonicalFile / "bin/demo-ide.sh"}\" %u", desktop["Exec"])
      val icon = File(desktop["Icon"]!!)
      assertTrue(
        icon.name == ".icon.svg" && "<svg" in icon.readText(),
        "the icon comes from the feed's data URL: $icon"
      )

      val script = scripts / "demo-ide"
      assertTrue(script.canExecute(), "$script is written")
      val log = dir / "tool.log"
      val run = ProcessBuilder(script.path, "from-script")
        .apply { environment()["STANDIN_TOOL_LOG"] = log.path }
        .inheritIO()
        .start()
      assertTrue(run.waitFor(10, TimeUnit.SECONDS) && run.exitValue() == 0)
      assertTrue("demo-ide 200.1 started with: from-script" in log.readText(), log.readText())

      manager.uninstallApplication("demo-ide", ide.channelId)
      assertFalse(entry.exists(), "$entry is removed")
      assertFalse(script.exists(), "$script is removed")
    } finally {
      manager.cancel()
      pending.cancel()
    }
  }

  @Test
  fun `a scripts directory off the PATH or not writable is reported`() {
    val onPath = (dir / "on-path").apply { mkdirs() }
    val offPath = (dir / "off-path").apply { mkdirs() }
    val manager = OsShellScriptsManagerImpl(
      ShellEnvironment(systemPath = onPath.path),
      notUsed(),
      ChannelSettingsManager()
    )
    assertEquals(ShellScriptsPathValidationResults.Valid, manager.validateShellPath(onPath.path))
    assertEquals(ShellScriptsPathValidationResults.NotInPath, manager.validateShellPath(offPath.path))
    assertEquals(ShellScriptsPathValidationResults.NotExists, manager.validateShellPath((dir / "missing").path))
    assertEquals(
      ShellScriptsPathValidationResults.NotDirectory,
      manager.validateShellPath((dir / "file").apply { writeText("") }.path)
    )

    onPath.setWritable(false, false)
    // Root writes through the mode bits; the immutable flag stops it.
    val immutable = System.getProperty("user.name") == "root" &&
      ProcessBuilder("chattr", "+i", onPath.path).start().waitFor() == 0
    try {
      assertEquals(ShellScriptsPathValidationResults.NotWritable, manager.validateShellPath(onPath.path))
    } finally {
      if (immutable) ProcessBuilder("chattr", "-i", onPath.path).start().waitFor()
      onPath.setWritable(true, false)
    }
  }
}
