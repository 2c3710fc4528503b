/*
 * Runs main() in a child JVM with its own XDG folders, feed URL and statistics URL, and checks
 * what it does to the desktop. The checks cover files written under XDG_DATA_HOME and
 * XDG_CONFIG_HOME, viewable windows read from the X display through JNA, tray registration through
 * a StatusNotifierWatcherHost on the session bus, and a global hotkey pressed through XTest. Each
 * test starts main with startMain, waits with waitFor, and kills the child in finally so it never
 * outlives a failure. The child's stdout and stderr go to out.log, which failure messages include.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.sun.jna.NativeLong
import com.sun.jna.platform.unix.X11
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import desktophost.StatusNotifierWatcherHost
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.update
import org.freedesktop.DBusMenu
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import standinserver.FEED_PATH
import standinserver.STATISTICS_UPLOAD_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes
import standinserver.addStatisticsRoutes

/**
 * The pom points the test JVM's XDG_DATA_HOME and XDG_CONFIG_HOME at folders under target/; main() runs in a child JVM
 * with fresh ones, reading the feed from and sending statistics to a stand-in of its own.
 */
class DesktopIntegrationTest {
  /**
   * Holds the child's data, config and prefs folders and out.log, all under target/.
   */
  private val xdg = Files.createTempDirectory(File("target").toPath(), "xdg").toFile()
  /**
   * Port 0 lets the system pick a free port, and baseUrl carries it into the child's feed and
   * statistics URLs.
   */
  private val server = StandInServer(0).apply { addFeedRoutes(); addStatisticsRoutes() }.start()

  @AfterTest
  fun stopServer() = server.stop()

  /**
   * Uses the test's own JDK and classpath. The export and open flags give main() access to sun.awt
   * internals, the prefs root and both URL properties point into the temp dir and the server, and
   * both output streams are merged into out.log.
   */
  private fun startMain(vararg args: String): Process =
    ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
      "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
      "--add-opens", "java.desktop/sun.awt.resources=ALL-UNNAMED", "-Djava.util.prefs.userRoot=${xdg / "prefs"}",
      "-Dtoolbox.feed.url=${server.baseUrl}$FEED_PATH",
      "-Dtoolbox.statistics.url=${server.baseUrl}$STATISTICS_UPLOAD_PATH",
      "-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.MainKt", *args)
      .redirectErrorStream(true).redirectOutput(xdg / "out.log")
      .apply { environment() += mapOf("XDG_DATA_HOME" to "${xdg / "data"}", "XDG_CONFIG_HOME" to "${xdg / "config"}") }
      .start()

  /**
   * A main() here updates the app automatically when its feed offers an update: none is left for a
   * later main() to take up.
   */
  @AfterTest
  fun leaveNoUpdate() {
    updateDirectory.deleteRecursively()
  }

  /** The widths of the windows viewable on the X display. */
  private fun shownWindowWidths(): List<Int> {
    val x = X11.INSTANCE
    // XOpenDisplay(null) takes the display from DISPLAY, and without one the test fails here.
    val display = x.XOpenDisplay(null) ?: error("no X display")
    try {
      val children = PointerByReference()
      val count = IntByReference()
      // XQueryTree lists only the direct children of the root window, so only top-level windows
      // are measured; the returned root and parent are discarded.
      x.XQueryTree(
        display,
        x.XDefaultRootWindow(display),
        X11.WindowByReference(),
        X11.WindowByReference(),
        children,
        count
      )
      // Reads count window IDs as 64-bit values; a null list gives no windows.
      val windows = children.value?.getLongArray(0, count.value)?.map { X11.Window(it) }.orEmpty()
      // Xlib allocated the list, so it is freed once the IDs are copied out.
      children.value?.let(x::XFree)
      // Only windows whose map_state is IsViewable are kept; an unmapped window, or one under an
      // unmapped ancestor, is left out.
      return windows.map { X11.XWindowAttributes().apply { x.XGetWindowAttributes(display, it, this) } }
        .filter { it.map_state == X11.IsViewable }.map { it.width }
    } finally {
      // Closing in finally releases the connection even when a query throws.
      x.XCloseDisplay(display)
    }
  }

  /** Presses the keys together through XTest, as a user at the X display would. */
  private fun pressKeys(vararg keysyms: String) {
    val x = X11.INSTANCE
    val display = x.XOpenDisplay(null) ?: error("no X display")
    try {
      // JNA returns the keycode as a signed byte, so `and 0xff` turns codes above 127 back into
      // 128..255.
      val codes = keysyms.map { x.XKeysymToKeycode(display, x.XStringToKeysym(it)).toInt() and 0xff }
      // All keys go down in the given order and come up in reverse, like a chord: Control_L,
      // Shift_L, t down, then t, Shift_L, Control_L up; delay 0 sends each event at once.
      codes.forEach { X11.XTest.INSTANCE.XTestFakeKeyEvent(display, it, true, NativeLong(0)) }
      codes.reversed().forEach { X11.XTest.INSTANCE.XTestFakeKeyEvent(display, it, false, NativeLong(0)) }
      // Pushes the queued fake events to the X server before the display is closed.
      x.XFlush(display)
    } finally {
      x.XCloseDisplay(display)
    }
  }

  /**
   * Polls every 500 ms for up to 120 s, then asserts the condition once more so a failure message
   * carries the whole out.log.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(500)
    assertTrue(condition(), "$what: " + (xdg / "out.log").readText())
  }

  @Test
  fun `the install run of main writes the jetbrains scheme handler entry and exits, and the autostart entry follows the setting`() {
    val install = startMain("--install")
    // The install run must end on its own within 120 s, with exit code 0.
    assertTrue(install.waitFor(120, SECONDS))
    assertEquals(0, install.exitValue(), (xdg / "out.log").readText())
    // The entry claims the jetbrains URL scheme, and Exec passes the URL as %u after the quoted
    // main class.
    val entry = parseDesktopFile(xdg / "data" / "applications" / "tool-manager.desktop")
    assertEquals("x-scheme-handler/jetbrains;", entry["MimeType"])
    assertTrue(entry.getValue("Exec")!!.endsWith("\"com.jetbrains.toolbox.MainKt\" %u"), entry.getValue("Exec"))

    // The rest runs in the test JVM, so these paths come from the test JVM's environment, not the
    // child's.
    val dataDir = StandardPaths.getAppLocalDataLocationFile().apply { mkdirs() }
    val settings = SettingsManagerImpl(dataDir / ".settings.json", StorageManagerImpl(dataDir / ".storage.json", true),
      KeychainImpl(selectBackend(dataDir, null)), unusedShellScripts)
    // onSettingsChange writes or deletes the autostart entry to match the autostart flag.
    val manager = OSIntegrationManagerImpl.create(CommandLine(emptyArray()), dataDir / "toolbox.log")
    settings.settings.update { it.copy(autostart = true) }
    manager.onSettingsChange(settings)
    val autostart = File(System.getenv("XDG_CONFIG_HOME")) / "autostart" / "tool-manager.desktop"
    // The autostart entry starts the app with --minimize.
    assertTrue(parseDesktopFile(autostart).getValue("Exec")!!.endsWith("\"--minimize\""))

    settings.settings.update { it.copy(autostart = false) }
    manager.onSettingsChange(settings)
    // Turning autostart off deletes the file.
    assertFalse(autostart.exists())
  }

  @Test
  fun `main shows the window, registers its tray item with the watcher, and quits from the tray menu`() {
    val registered = LinkedBlockingQueue<String>()
    // The watcher hands each registered service name to the queue, so the test learns the bus name
    // of the child's tray item.
    val watcher = StatusNotifierWatcherHost { registered.put(it) }.start()
    val app = startMain()
    try {
      val service = registered.poll(120, SECONDS) ?: error("no tray item registered: " + (xdg / "out.log").readText())
      // The window counts as shown once a viewable top-level window 440 pixels wide appears.
      waitFor("no window shown") { 440 in shownWindowWidths() }

      // The call goes out on a private connection that is closed right after.
      DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
        // The menu holds Open (id 1) and Quit (id 2).
        bus.getRemoteObject(service, "/MenuBar", DBusMenu::class.java).Event(2, "clicked", Variant(""), UInt32(0))
      }
      // Quit must end the child by itself within 60 s, with exit code 0.
      assertTrue(app.waitFor(60, SECONDS))
      assertEquals(0, app.exitValue())
    } finally {
      // destroyForcibly has no effect on a child that has already exited.
      app.destroyForcibly().waitFor()
      watcher.close()
    }
  }

  @Test
  fun `the global hotkey set in the settings opens the window of a minimized start`() {
    (xdg / "data" / "toolbox").mkdirs()
    (xdg / "data" / "toolbox" / ".settings.json").writeText("""{"ui": {"hotkey": "ctrl shift T"}}""")
    // The settings file is in place under the child's XDG_DATA_HOME before start, so the minimized
    // run reads the hotkey at once.
    val app = startMain("--minimize")
    try {
      // A chord pressed before the grab would be lost, so the test waits for the log line.
      waitFor("hotkey not grabbed") { "Global hotkey: 'ctrl shift T'" in (xdg / "out.log").readText() }
      // A minimized start must show no window before the keys are pressed.
      assertFalse(440 in shownWindowWidths())
      // Left Control, left Shift and t together make the chord "ctrl shift T" from the settings.
      pressKeys("Control_L", "Shift_L", "t")
      waitFor("no window shown") { 440 in shownWindowWidths() }
    } finally {
      app.destroyForcibly().waitFor()
    }
  }
}
