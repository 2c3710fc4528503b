/*
 * Drives the application manager end to end against a local StandInServer that serves the feed and
 * the account routes. Each test instance gets a fresh temporary directory and its own server, and
 * replaces osLinks with a recorder that appends each handler callback to told, so the tests can
 * assert the exact order of events. Most tests first refresh the feed, then act through manager
 * and poll state with waitUntil. cleanUp cancels the scopes, stops the server and deletes the
 * directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.migrateDatalore
import compose.components.ToolEntryForCloning
import compose.components.startCloneCheckout
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addAccountRoutes
import standinserver.addFeedRoutes

class ApplicationManagerImplTest : ToolboxServices(Files.createTempDirectory("app-manager").toFile()) {
  /**
   * Port 0 lets the OS pick a free port; baseUrl carries whichever port was chosen.
   */
  private val server = StandInServer(0).apply { addFeedRoutes(); addAccountRoutes() }.start()
  init {
    // Points the feed at this instance's server, so any read of the property from here on reaches
    // it.
    System.setProperty("toolbox.feed.url", server.baseUrl + FEED_PATH)
  }
  /**
   * Filled in callback order; several tests compare the whole list.
   */
  private val told = mutableListOf<String>()
  override val osLinks = object : ApplicationHandler() {
    override val name = "recorder"
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
      told += "installed ${item.applicationType}"
    }
    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
      // Records whether the install directory still exists, so the uninstall assertions can prove
      // the before callback runs ahead of deletion and the after callback runs once the files are
      // gone.
      told += "before uninstall ${item.applicationType} ${File(item.installDir).exists()}"
    }
    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
      told += "uninstalled ${item.applicationType} ${File(item.installDir).exists()}"
    }
    override suspend fun onApplicationChanged(item: LocalFeedItem, old: LocalFeedItem, progress: ActionProgress) {
      told += "changed ${old.build} to ${item.build}"
    }
    override suspend fun onApplicationRemoved(item: LocalFeedItem) { told += "removed ${item.build}" }
  }

  @AfterTest
  fun cleanUp() {
    // Cancels the manager's work before stopping the server, so pending jobs do not fail against a
    // server that has already stopped.
    manager.cancel()
    pending.cancel()
    server.stop()
    dir.deleteRecursively()
  }

  @Test
  fun `a tool installs from the stand-in feed, a licence gates its install, it launches and uninstalls`() = runBlocking {
    refresher.refresh()
    waitUntil {
      // Expects the exact list in this order, so the feed must offer these three tools and nothing
      // else.
      manager.state.value.remote.map { it.feedItem.applicationType } == listOf("demo-editor", "demo-ide", "fleet")
    }

    val ide = manager.installApplication("demo-ide", "200.1").getOrThrow()
    waitUntil { manager.state.value.local.map { it.feedItem.applicationType } == listOf("demo-ide") }
    val launcher = File(ide.installDir, "bin/demo-ide.sh")
    // Checks that the archive was unpacked with its top folder stripped and the launcher marked
    // executable.
    assertTrue(launcher.canExecute(), "$launcher is unpacked, top folder stripped, executable")
    assertEquals(listOf("installed demo-ide"), told)

    // The launcher's default log, shared: the temporary project path makes the line this run's own.
    val log = File(System.getenv("STANDIN_TOOL_LOG") ?: "${System.getenv("TMPDIR") ?: "/tmp"}/standin-tools.log")
    manager.openProject((dir / "project").path, OpenItem.fromFeedItem(ide, ""), emptyList())
    waitUntil(10_000) { log.isFile && "demo-ide 200.1 started with: ${dir / "project"}" in log.readText() }

    // The first demo-editor install fails and leaves a licence prompt. Declining it must return to
    // Normal and leave neither a record nor an apps folder behind. Accepting it then lets a second
    // install succeed.
    assertTrue(manager.installApplication("demo-editor", "100.1").isFailure)
    val modal = assertIs<UIModalState.LicenseAgreement>(ui.state.value)
    manager.declineLicenseAgreement(modal.toolAndItem.item.licenseAgreement!!)
    assertIs<UIModalState.Normal>(ui.state.value)
    assertTrue(
      locals.localItems.value.none { it.applicationType == "demo-editor" } && !(dir / "apps" / "demo-editor").exists()
    )
    manager.acceptLicenseAgreement(modal.toolAndItem.item.licenseAgreement!!)
    manager.installApplication("demo-editor", "100.1").getOrThrow()
    waitUntil { manager.state.value.local.size == 2 }

    manager.uninstallApplication("demo-ide", ide.channelId)
    waitUntil { manager.state.value.local.map { it.feedItem.applicationType } == listOf("demo-editor") }
    assertTrue(!File(ide.installDir).exists() && locals.localItems.value.none { it.applicationType == "demo-ide" })
    // drop(2) skips the two install entries, leaving just the uninstall pair, whose flags show the
    // directory existed before removal and was gone after.
    assertEquals(listOf("before uninstall demo-ide true", "uninstalled demo-ide false"), told.drop(2))
  }

  @Test
  fun `cloning a Space repository starts the chosen tool with a checkout link of its clone URL`() = runBlocking {
    refresher.refresh()
    val ide = manager.installApplication("demo-ide", "200.1").getOrThrow()
    val log = File(System.getenv("STANDIN_TOOL_LOG") ?: "${System.getenv("TMPDIR") ?: "/tmp"}/standin-tools.log")
    // The current length of the shared log; only text written after this point is searched below,
    // so older runs cannot satisfy the wait.
    val logged = log.length().toInt()
    StandInSpace(server).use { space ->
      space.connect()
      // The StandInSpace connection is ready once all four of its projects are listed.
      waitUntil { space.source.projects.value.size == 4 }
      val handbook = fromProject(space.source.projects.value.single { it.name == "handbook" }).project
      startCloneCheckout(
        handbook,
        manager,
        ToolEntryForCloning(ApplicationIdAndChannel("demo-ide", ide.channelId), "Demo IDE", "")
      )
    }
    // The tool must be started with a checkout link built from the project's SSH clone URL, with
    // the Git plugin required.
    val line = "demo-ide 200.1 started with: " +
      "jetbrains://idea/checkout/git?checkout.repo=ssh://git@127.0.0.1/DOCS/handbook.git" +
      "&idea.required.plugins.id=Git4Idea"
    waitUntil(10_000) { log.isFile && line in log.readText().drop(logged) }
  }

  @Test
  fun `a Fleet link installs Fleet from the feed, then opens the link in it`() = runBlocking {
    refresher.refresh()
    val fleet = FleetProtocolHandler(
      locals,
      remote,
      pending,
      notifications,
      ui,
      FleetManager(manager, locals, remote, channelSettings),
      manager,
      notUsed()
    )
    val log = File(System.getenv("STANDIN_TOOL_LOG") ?: "${System.getenv("TMPDIR") ?: "/tmp"}/standin-tools.log")
    val logged = log.length().toInt()
    // handle must accept the link; the wait then proves that Fleet 1.0 was installed from the feed
    // and started with the same link.
    assertTrue(fleet.handle(URI("jetbrains://fleet/open?workspace=${dir.name}")))
    waitUntil(10_000) {
      log.isFile &&
        "fleet 1.0 started with: jetbrains://fleet/open?workspace=${dir.name}" in log.readText().drop(logged)
    }
  }

  @Test
  fun `an IDE directory of a tool no longer installed is offered once untouched for a month, and deleted`() = runBlocking {
    refresher.refresh()
    waitUntil { holder.model.value.remoteEntries.isNotEmpty() }
    // Needs XDG_CONFIG_HOME to be set, since File(null) throws NullPointerException.
    val leftover = (File(System.getenv("XDG_CONFIG_HOME")) / "JetBrains" / "DemoIde2").apply {
      mkdirs()
      (this / "options.xml").writeText("<application/>")
    }
    val usage = ApplicationDiskUsageImpl(notUsed(), notUsed(), notUsed())
    usage.updateIDELeftoverSize(holder.model.value, notUsed())
    // A directory modified just now must not be offered yet.
    assertTrue(usage.usage.value.leftoverDirectories.none { it.directory == leftover }, "modified just now")
    // Backdates every file and the directory itself by 40 days: 40L × 24 × 3600 × 1000 =
    // 3,456,000,000 ms, which needs a Long because it overflows Int.MAX_VALUE (2,147,483,647).
    leftover.walk().forEach { it.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000) }
    usage.updateIDELeftoverSize(holder.model.value, notUsed())
    // single() also checks that the leftover is offered exactly once.
    usage.deleteLeftovers(usage.usage.value.leftoverDirectories.single { it.directory == leftover }.application)
    assertTrue(!leftover.exists())
  }

  @Test
  fun `at startup a Datalore installed as a tool leaves the tools and becomes the connected service`() = runBlocking {
    // A tool record is written by hand under apps/Datalore/ch-0/1.0, with the channel folder as
    // its parent, so that the refresh finds an installed Datalore.
    val installDir = dir / "apps" / "Datalore" / "ch-0" / "1.0"
    writeJsonFile(
      installDir / ".toolbox-item.json",
      LocalFeedItem.serializer(),
      LocalFeedItem(
        RemoteFeedItem(
          applicationType = "Datalore",
          name = "Datalore",
          version = "1.0",
          build = "1.0",
          `package` = ApplicationPackage()
        ),
        LocalChannel("ch-0", installDir.parent),
        installDir.path
      )
    )
    val datalore = DataloreServiceImpl(storage)
    val services = ServiceManagerImpl(listOf(datalore), remote, notUsed(), scheduler)
    // Launched before the refresh, so the migration sees the local item appear; the wait then
    // requires a connected service, no local tools and a deleted folder.
    manager.launch { migrateDatalore(services, manager, locals, notUsed("showSnackbar" to false), ui) }
    refresher.refresh()
    waitUntil {
      datalore.serviceInstances.value.isNotEmpty() && manager.state.value.local.isEmpty() && !installDir.exists()
    }
    assertTrue(storage.storage.value.dataloreConnected)
  }

  @Test
  fun `an older build updates, rolls back, and with history 1 the old build is purged`() = runBlocking {
    refresher.refresh()
    val old = manager.installApplication("demo-ide", "200.1").getOrThrow()
    // Null unless exactly one local entry exists.
    fun active() = manager.state.value.local.singleOrNull()?.feedItem?.build
    val diskUsage = ApplicationDiskUsageImpl(downloads, notUsed(), settings)

    manager.updateApplication("demo-ide", old.channelId)
    waitUntil { active() == "200.2" }
    // With the default history the old build's folder remains, and it counts as old-build bytes.
    assertTrue(File(old.installDir).isDirectory, "the default history keeps 200.1 for rollback")
    diskUsage.recalculateSize(holder.model.value.localEntries)
    assertTrue(diskUsage.usage.value.oldBuildsBytes > 0)

    manager.rollbackApplication("demo-ide", old.channelId)
    waitUntil { active() == "200.1" }
    manager.updateApplication("demo-ide", old.channelId)
    waitUntil { active() == "200.2" }

    // A history of 1 makes purgeOldVersions remove 200.1, which leaves 0 old-build bytes and a
    // final "removed 200.1" event.
    settings.settings.value = settings.settings.value.copy(channelHistory = 1)
    manager.purgeOldVersions(true)
    assertTrue(!File(old.installDir).exists() && locals.localItems.value.map { it.build } == listOf("200.2"))
    diskUsage.recalculateSize(holder.model.value.localEntries)
    assertEquals(0, diskUsage.usage.value.oldBuildsBytes)
    assertEquals(
      listOf(
        "installed demo-ide",
        "changed 200.1 to 200.2",
        "changed 200.2 to 200.1",
        "changed 200.1 to 200.2",
        "removed 200.1"
      ),
      told
    )
  }

  @Test
  fun `an update whose build has a licence agreement not yet accepted asks for it and installs only once it is accepted`() = runBlocking {
    refresher.refresh()
    fun licencePage() = assertIs<UIModalState.LicenseAgreement>(ui.state.value).toolAndItem
    assertTrue(manager.installApplication("demo-editor", "100.1").isFailure)
    val first = licencePage()
    manager.acceptLicenseAgreement(first.item.licenseAgreement!!)
    // Installing from the prompt once the licence is accepted gives the first build.
    first.install()
    val editor = locals.localItems.value.single()
    fun active() = manager.state.value.local.singleOrNull()?.feedItem?.build
    waitUntil { active() == "100.1" }

    // The update throws while the new build's licence is unaccepted, leaves a prompt for build
    // 100.2 with licence version "2", and keeps 100.1 active.
    assertFails { manager.updateApplication("demo-editor", editor.channelId) }
    val page = licencePage()
    assertEquals("100.2" to "2", page.item.build to page.item.licenseAgreement?.version)
    assertTrue(active() == "100.1" && locals.localItems.value.none { it.build == "100.2" })
    // Set before the install, so the switch to 100.2 also removes 100.1, as the last told entry
    // shows.
    settings.settings.value = settings.settings.value.copy(channelHistory = 1)
    manager.acceptLicenseAgreement(page.item.licenseAgreement!!)
    page.install()
    waitUntil { active() == "100.2" }
    assertEquals(listOf("installed demo-editor", "changed 100.1 to 100.2", "removed 100.1"), told)
  }

  @Test
  fun `once all tools update automatically an older build updates by itself`() = runBlocking {
    refresher.refresh()
    manager.installApplication("demo-ide", "200.1").getOrThrow()
    // An UpdateManager whose self-update is never called; it only reports a status.
    val noSelfUpdate = object : UpdateManager, CoroutineScope by CoroutineScope(EmptyCoroutineContext) {
      override val status = MutableStateFlow(
        UpdateInfo(LocalApplicationsFilter(ApplicationQuality.default, emptyList()))
      )
      override suspend fun update(force: Boolean) = error("not used")
    }
    val auto = AutoUpdateManager(noSelfUpdate, settings, manager, ProgressManager(), pending, holder) {}
    // Turning on auto-update for all tools must, with no further call, bring the installed 200.1
    // up to 200.2.
    manager.setAutoUpdateAllTools(true)
    waitUntil(10_000) { manager.state.value.local.singleOrNull()?.feedItem?.build == "200.2" }
    auto.cancel()
  }

  @Test
  fun `the app's own update is found, reported in UpdateInfo, unpacked beside the app and run by the next main`() = runBlocking {
    // Builds the app's own update manager on the same feed, with a filter taken from the settings
    // and from Build.version.
    val filter = UpdateManagerLocalApplicationsFilter(remote, settings, Capabilities(), Build.version)
    val updates = UpdateManagerImpl(
      remote,
      locals,
      localFeed,
      notifications,
      ProgressManager(),
      pending,
      settings,
      Capabilities(),
      notUsed(),
      filter,
      ui,
      notUsed(),
      CommandLine(emptyArray()),
      storage
    )
    // Cleared before and after the test, so no earlier unpacked update can satisfy the checks.
    updateDirectory.deleteRecursively()
    try {
      // The feed offers 1.1.0, so this test expects the running build to be 1.0.0.
      assertEquals("1.0.0", Build.version)
      remote.updateRemoteFeed()
      waitUntil { updates.status.value.updateAvailable }
      val info = updates.status.value
      assertEquals("1.1.0", info.version)
      assertTrue(
        "1.1.0" in info.whatsNew!!.html && info.filter.quality == settings.settings.value.update.filter.quality
      )

      // Unpacks 1.1.0 beside the app with an executable self-update script; no tool gets installed
      // by it.
      updates.update(false)
      assertTrue((updateDirectory / "1.1.0/bin/self-update.sh").canExecute())
      waitUntil { !updates.status.value.updateAvailable && !updates.status.value.updateRunning }
      assertTrue(locals.localItems.value.isEmpty())

      // Starts a separate JVM running the same main class and classpath, minimized, with its own
      // prefs root and XDG folders under dir and the same feed URL; the add-exports and add-opens
      // flags open sun.awt to the app.
      val app = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
        "--add-opens", "java.desktop/sun.awt.resources=ALL-UNNAMED",
        "-Djava.util.prefs.userRoot=${dir / "prefs"}",
        "-Dtoolbox.feed.url=${server.baseUrl}$FEED_PATH",
        "-cp", System.getProperty("java.class.path"),
        "com.jetbrains.toolbox.MainKt",
        "--minimize"
      )
        .redirectErrorStream(true)
        .redirectOutput(dir / "out.log")
        .apply {
          environment() += mapOf("XDG_DATA_HOME" to "${dir / "data"}", "XDG_CONFIG_HOME" to "${dir / "config"}")
        }
        .start()
      try {
        // Passes only if the new process reports that it started 1.1.0, waiting with a larger
        // limit for the JVM's startup.
        waitUntil(120_000) { "Started version 1.1.0" in (dir / "out.log").readText() }
      } finally {
        // Kills the children before the parent, so processes started by the self-update script do
        // not outlive the test.
        app.descendants().forEach { it.destroyForcibly() }
        app.destroyForcibly().waitFor()
      }
    } finally {
      updates.cancel()
      updateDirectory.deleteRecursively()
    }
  }
}
