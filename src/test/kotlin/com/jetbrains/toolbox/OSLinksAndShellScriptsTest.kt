/*
 * Installs a tool from a StandInServer feed through ToolboxServices and checks what reaches the
 * desktop. OSLinksLinux writes a .desktop entry, OsShellScriptsManagerImpl writes an executable
 * launcher script, and uninstall removes both. A second test passes validateShellPath folders that
 * are on the PATH, off it, missing, a plain file, or read-only. The server and temp directory are
 * torn down after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.shell.OSShellLaunchers
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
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
    // Points links at a private applications folder and scripts at a bin folder that
    // ShellEnvironment reports as the system PATH, and adds OSShellLaunchers to the inherited
    // handlers.
    val services = object : ToolboxServices(dir) {
      override val shellScripts = OsShellScriptsManagerImpl(
        ShellEnvironment(systemPath = scripts.path),
        notUsed(),
        channelSettings
      )
      override val osLinks = OSLinksLinux(applications.path, channelSettings)
      override val handlers get() = super.handlers + OSShellLaunchers(settings, shellScripts)
    }
    // Scripts are enabled and pointed at that same bin folder before anything is installed.
    services.settings.settings.update {
      it.copy(shellScripts = SelfSettings.ShellScriptsSettings(enabled = true, location = scripts.path))
    }
    // A system property is JVM-wide, so later code in this JVM also reads this feed URL.
    System.setProperty("toolbox.feed.url", server.baseUrl + FEED_PATH)
    val manager = services.manager
    try {
      services.refresher.refresh()
      // Installing waits until the feed read by refresh lists demo-ide among the remote items.
      waitUntil { manager.state.value.remote.any { it.feedItem.applicationType == "demo-ide" } }
      val ide = manager.installApplication("demo-ide", "200.1").getOrThrow()

      // single fails unless exactly one .desktop file exists.
      val entry = applications.listFiles().orEmpty().single { it.name.endsWith(".desktop") }
      assertEquals(
        "jetbrains-demo-ide.desktop",
        entry.name,
        "a feed item without a StartupWMClass is named after its type"
      )
      // The entry is parsed only after the rename, so its Name must already be rewritten.
      manager.saveChannelSettings("demo-ide", ide.channelId, ChannelSettings().apply { customName = "My IDE" })
      val desktop = parseDesktopFile(entry)
      assertEquals("My IDE", desktop["Name"], "a custom name reaches the desktop entry at once")
      // Exec quotes the canonical path of the tool's bin/demo-ide.sh and passes the URL as %u.
      assertEquals("\"${File(ide.installDir).canonicalFile / "bin/demo-ide.sh"}\" %u", desktop["Exec"])
      val icon = File(desktop["Icon"]!!)
      assertTrue(
        icon.name == ".icon.svg" && "<svg" in icon.readText(),
        "the icon comes from the feed's data URL: $icon"
      )

      val script = scripts / "demo-ide"
      assertTrue(script.canExecute(), "$script is written")
      val log = dir / "tool.log"
      // The launched tool writes its start line to the log named by STANDIN_TOOL_LOG, which the
      // test then reads.
      val run = ProcessBuilder(script.path, "from-script")
        .apply { environment()["STANDIN_TOOL_LOG"] = log.path }
        .inheritIO()
        .start()
      // The script must exit within 10 s with code 0.
      assertTrue(run.waitFor(10, TimeUnit.SECONDS) && run.exitValue() == 0)
      assertTrue("demo-ide 200.1 started with: from-script" in log.readText(), log.readText())

      manager.uninstallApplication("demo-ide", ide.channelId)
      assertFalse(entry.exists(), "$entry is removed")
      assertFalse(script.exists(), "$script is removed")
    } finally {
      // Stops coroutines still running in the manager and in the services' pending scope.
      manager.cancel()
      services.pending.cancel()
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
    // Only onPath is listed in systemPath, so offPath is NotInPath even though it exists.
    assertEquals(ShellScriptsPathValidationResults.Valid, manager.validateShellPath(onPath.path))
    assertEquals(ShellScriptsPathValidationResults.NotInPath, manager.validateShellPath(offPath.path))
    assertEquals(ShellScriptsPathValidationResults.NotExists, manager.validateShellPath((dir / "missing").path))
    assertEquals(
      ShellScriptsPathValidationResults.NotDirectory,
      manager.validateShellPath((dir / "file").apply { writeText("") }.path)
    )

    // Clears the write bit for all users.
    onPath.setWritable(false, false)
    // Root writes through the mode bits; the immutable flag stops it.
    val immutable = System.getProperty("user.name") == "root" &&
      ProcessBuilder("chattr", "+i", onPath.path).start().waitFor() == 0
    try {
      assertEquals(ShellScriptsPathValidationResults.NotWritable, manager.validateShellPath(onPath.path))
    } finally {
      // The flag and the write bit are restored so cleanUp can delete the folder.
      if (immutable) ProcessBuilder("chattr", "-i", onPath.path).start().waitFor()
      onPath.setWritable(true, false)
    }
  }
}
