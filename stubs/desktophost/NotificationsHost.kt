// Stand-in for the desktop's notification server: it owns org.freedesktop.Notifications on the
// session bus, takes Notify calls and logs each one, so runs and tests here have a host to show
// desktop notifications. Run: java -cp <classpath> desktophost.NotificationsHostKt
package desktophost

import java.util.concurrent.atomic.AtomicInteger
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.Notifications")
interface NotificationServer : DBusInterface {
  fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
             actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32

  class ActionInvoked(path: String, id: UInt32, actionKey: String) : DBusSignal(path, id, actionKey)
}

data class ReceivedNotification(
  val id: Long,
  val appName: String,
  val summary: String,
  val body: String,
  val actions: List<String>
)

class NotificationsHost(private val onNotify: (ReceivedNotification) -> Unit) : NotificationServer {
  private val lastId = AtomicInteger()
  private lateinit var connection: DBusConnection

  override fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
                      actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32 {
    val id = if (replacesId.toInt() != 0) replacesId.toLong() else lastId.incrementAndGet().toLong()
    onNotify(ReceivedNotification(id, appName, summary, body, actions))
    return UInt32(id)
  }

  override fun getObjectPath() = "/org/freedesktop/Notifications"

  /** Takes the bus name and serves until [close]. */
  fun start() = apply {
    connection = DBusConnectionBuilder.forSessionBus().build()
    connection.requestBusName("org.freedesktop.Notifications")
    connection.exportObject(objectPath, this)
  }

  /** What the desktop tells when the user clicks a notification ("default") or one of its buttons. */
  fun invokeAction(id: Long, actionKey: String) =
    connection.sendMessage(NotificationServer.ActionInvoked(objectPath, UInt32(id), actionKey))

  fun close() = connection.close()
}

fun main() {
  NotificationsHost { println("Notify #${it.id} from ${it.appName}: ${it.summary} ${it.body} ${it.actions}") }.start()
  println("org.freedesktop.Notifications is served on the session bus")
  Thread.currentThread().join()
}
