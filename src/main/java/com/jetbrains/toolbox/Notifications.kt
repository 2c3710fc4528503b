/*
 * Shows messages to the user outside the main window, per platform. Every variant first logs the
 * message through LoggingNotifications; the Windows and Mac ones then post it as a UI event, and
 * the Linux one sends a desktop notification over the session bus. On Linux the ids of sent
 * notifications are remembered, and clicking a notification's default action opens the window only
 * for an id still in that set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.matchrules.DBusMatchRuleBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/** Messages for the user outside the window, and the count of available updates. */
interface Notifications {
  var updatesCount: Int
  fun showInfoMessage(message: String)
  /** The menu of the dock or task bar icon, where the desktop has one. */
  fun updateDockAndTaskBarGlobalMenu(model: ApplicationManagerModel)
}

open class LoggingNotifications : Notifications {
  override var updatesCount: Int = 0

  override fun showInfoMessage(message: String) = Logger.info("Notification: $message")

  override fun updateDockAndTaskBarGlobalMenu(model: ApplicationManagerModel) {}
}

/** The tray shows the message as a balloon. */
class NotificationsWindows(private val uiGlobalState: UIGlobalState) : LoggingNotifications() {
  override fun showInfoMessage(message: String) {
    super.showInfoMessage(message)
    uiGlobalState.post(UIEvent.Notification(message))
  }
}

/** The tray shows the message as a balloon. */
class NotificationsMac(private val uiGlobalState: UIGlobalState) : LoggingNotifications() {
  override fun showInfoMessage(message: String) {
    super.showInfoMessage(message)
    uiGlobalState.post(UIEvent.Notification(message))
  }
}

/** Desktop notifications over the session bus; clicking one opens the window. */
class NotificationsLinux(private val uiGlobalState: UIGlobalState) : LoggingNotifications() {
  @DBusInterfaceName("org.freedesktop.Notifications")
  interface DesktopNotifications : DBusInterface {
    fun Notify(appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
               actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int): UInt32
  }

  /**
   * Ids of notifications this process sent; an id leaves the set the first time its default action
   * fires, so a repeated signal or another app's notification opens nothing.
   */
  private val shownIds = ConcurrentHashMap.newKeySet<Long>()

  /**
   * Connects on first use only; with no session bus the failure is logged, the value stays null
   * and later messages are just logged.
   */
  private val bus: DBusConnection? by lazy {
    try {
      DBusConnectionBuilder.forSessionBus().build().apply {
        // Matches ActionInvoked from any sender on the notifications interface, so clicks on other
        // apps' notifications arrive too and fail the id check.
        val actionInvoked = DBusMatchRuleBuilder.create()
          .withType("signal")
          .withInterface(BUS_NAME)
          .withMember("ActionInvoked")
          .build()
        addGenericSigHandler(actionInvoked) {
          // The signal carries the notification id, then the action key.
          val (id, action) = it.parameters
          if (action == DEFAULT_ACTION && shownIds.remove((id as UInt32).toLong())) uiGlobalState.showWindow()
        }
      }
    } catch (e: Exception) {
      Logger.warn("No session bus for desktop notifications: ${e.message}")
      null
    }
  }

  override fun showInfoMessage(message: String) {
    super.showInfoMessage(message)
    // Sent on the IO dispatcher, since connecting and the bus call block.
    uiGlobalState.launch(Dispatchers.IO) {
      val bus = bus ?: return@launch
      try {
        val notifications = bus.getRemoteObject(BUS_NAME, OBJECT_PATH, DesktopNotifications::class.java)
        // Replaces-id 0 asks for a new notification and timeout -1 leaves expiry to the server;
        // actions pair the default key with its shown label.
        val id = notifications.Notify(
          APP_NAME,
          UInt32(0),
          "",
          message,
          "",
          listOf(DEFAULT_ACTION, i18n.tr("Open")),
          emptyMap(),
          -1
        )
        // This server-given id is the one ActionInvoked reports back.
        shownIds += id.toLong()
      } catch (e: Exception) {
        Logger.warn("Desktop notification failed: ${e.message}")
      }
    }
  }

  private companion object {
    const val BUS_NAME = "org.freedesktop.Notifications"
    const val OBJECT_PATH = "/org/freedesktop/Notifications"
    const val APP_NAME = "toolbox"
    const val DEFAULT_ACTION = "default"
  }
}
