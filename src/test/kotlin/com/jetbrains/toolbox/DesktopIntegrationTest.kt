package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.keychain.KeychainImpl
import desktophost.StatusNotifierWatcherHost
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.update
import org.freedesktop.DBusMenu
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The pom points the test JVM's XDG_DATA_HOME and XDG_CONFIG_HOME at folders under target/. */
class DesktopIntegrationTest {
  @Test
  fun `the install run writes the jetbrains scheme handler entry, and the autostart entry follows the setting`() {
    val dataDir = StandardPaths.getAppLocalDataLocationFile().apply { mkdirs() }
    val shellScripts = unusedShellScripts
    val settings = SettingsManagerImpl(dataDir / ".settings.json", StorageManagerImpl(dataDir / ".storage.json", true),
      KeychainImpl(selectBackend(dataDir, null)), shellScripts)
    val manager = OSIntegrationManagerImpl.create(CommandLine(arrayOf("--install")), dataDir / "toolbox.log")
    settings.settings.update { it.copy(autostart = true) }

    assertTrue(manager.performStartupTasks(settings))
    val entry = parseDesktopFile(File(System.getenv("XDG_DATA_HOME")) / "applications" / "tool-manager.desktop")
    assertEquals("x-scheme-handler/jetbrains;", entry["MimeType"])
    assertTrue(entry.getValue("Exec")!!.endsWith(" %u"))
    val autostart = File(System.getenv("XDG_CONFIG_HOME")) / "autostart" / "tool-manager.desktop"
    assertTrue(parseDesktopFile(autostart).getValue("Exec")!!.endsWith("\"--minimize\""))

    settings.settings.update { it.copy(autostart = false) }
    manager.onSettingsChange(settings)
    assertFalse(autostart.exists())
  }

  @Test
  fun `a tray item registers with the watcher, and a click on its menu entry runs the entry`() {
    val clicked = CountDownLatch(1)
    fun item() = StatusNotifierItem("com.jetbrains.toolbox", "Toolbox", IStatusNotifierItem.Category.ApplicationStatus,
      listOf(IconLoader.loadPixmap(16, 16, javaClass.getResourceAsStream("/toolbox16.argb")!!)), "toolbox-tray-color", "/",
      listOf(StatusNotifierItem.MenuItem("Quit") { clicked.countDown() }))
    assertFails { item() }

    val registered = LinkedBlockingQueue<String>()
    val watcher = StatusNotifierWatcherHost { registered.put(it) }.start()
    try {
      item()
      val service = registered.poll(30, SECONDS) ?: error("no item registered")
      DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
        val properties = bus.getRemoteObject(service, "/StatusNotifierItem", Properties::class.java)
        assertEquals("com.jetbrains.toolbox", properties.Get<String>("org.kde.StatusNotifierItem", "Id"))
        assertEquals("ApplicationStatus", properties.GetAll("org.kde.StatusNotifierItem")["Category"]?.value)
        val menu = bus.getRemoteObject(service, "/MenuBar", DBusMenu::class.java)
        assertEquals(1, menu.GetLayout(0, -1, emptyList()).second.children.size)
        menu.Event(1, "clicked", Variant(""), UInt32(0))
        assertTrue(clicked.await(30, SECONDS))
      }
    } finally {
      watcher.close()
    }
  }
}
