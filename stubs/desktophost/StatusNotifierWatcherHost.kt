// Stand-in for the desktop's tray host: it owns org.kde.StatusNotifierWatcher on the session bus,
// takes RegisterStatusNotifierItem calls and logs each one, so runs and tests here have a tray to
// register with. Run: java -cp <classpath> desktophost.StatusNotifierWatcherHostKt
package desktophost

import org.freedesktop.StatusNotifierWatcher
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

class StatusNotifierWatcherHost(private val onRegister: (service: String) -> Unit) : StatusNotifierWatcher {
  private lateinit var connection: DBusConnection

  override fun RegisterStatusNotifierItem(service: String) = onRegister(service)

  override fun getObjectPath() = "/StatusNotifierWatcher"

  /** Takes the bus name and serves until [close]. */
  fun start() = apply {
    connection = DBusConnectionBuilder.forSessionBus().withShared(false).build()
    connection.requestBusName("org.kde.StatusNotifierWatcher")
    connection.exportObject(objectPath, this)
  }

  fun close() = connection.close()
}

fun main() {
  StatusNotifierWatcherHost { println("RegisterStatusNotifierItem $it") }.start()
  println("org.kde.StatusNotifierWatcher is served on the session bus")
  Thread.currentThread().join()
}
