// Stand-in for the desktop's notification server: it owns org.freedesktop.Notifications on the
// session bus, takes Notify calls and logs each one, so runs and tests here have a host to show
// desktop notifications. Run: java -cp <classpath> desktophost.NotificationsHostKt
package desktophost

import java.util.concurrent.atomic.AtomicInteger
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.Notifications")
interface NotificationServer : DBusInterface {
  fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
             actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32
}

data class ReceivedNotification(val id: Long, val appName: String, val summary: String, val body: String, val actions: List<String>)

class NotificationsHost(private val onNotify: (ReceivedNotification) -> Unit) : NotificationServer {
  private val lastId = AtomicInteger()

  override fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
                      actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32 {
    val id = if (replacesId.toInt() != 0) replacesId.toLong() else lastId.incrementAndGet().toLong()
    onNotify(ReceivedNotification(id, appName, summary, body, actions))
    return UInt32(id)
  }

  override fun getObjectPath() = "/org/freedesktop/Notifications"

  /** Takes the bus name and serves until [DBusConnection.close]. */
  fun start(): DBusConnection = DBusConnectionBuilder.forSessionBus().build().also {
    it.requestBusName("org.freedesktop.Notifications")
    it.exportObject(objectPath, this)
  }
}

fun main() {
  NotificationsHost { println("Notify #${it.id} from ${it.appName}: ${it.summary} ${it.body} ${it.actions}") }.start()
  println("org.freedesktop.Notifications is served on the session bus")
  Thread.currentThread().join()
}
