// Stand-in for the tray library's StatusNotifierItem: the item and its menu on the session bus,
// registered with org.kde.StatusNotifierWatcher.
package org.freedesktop

import java.awt.EventQueue
import java.awt.Point
import java.util.concurrent.atomic.AtomicInteger
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** Shows an item in the desktop's tray; throws when there is no session bus or no watcher on it. */
class StatusNotifierItem(id: String, title: String, category: IStatusNotifierItem.Category, images: List<Pixmap>,
                         iconName: String, applicationPath: String, menu: List<MenuItem>) : IStatusNotifierItem {
  class MenuItem(val label: String, val action: () -> Unit)

  override val categoryName = category.name
  override val Id = id
  override val Title = title
  override val Status = "Active"
  override val IconName = iconName
  override val IconPixmap = images
  override val IconThemePath = applicationPath
  override val ItemIsMenu = false
  override val Menu = DBusPath(MENU_PATH)

  private val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-${instances.incrementAndGet()}"
  private var activate: (Point) -> Unit = {}

  init {
    val connection = DBusConnectionBuilder.forSessionBus().withShared(false).build()
    try {
      connection.requestBusName(busName)
      connection.exportObject(this)
      connection.exportObject(MenuObject(menu))
      connection.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
        .RegisterStatusNotifierItem(busName)
    } catch (t: Throwable) {
      connection.close()
      throw t
    }
  }

  /** [handler] runs on the AWT event thread with the click's screen position. */
  fun onActivate(handler: (Point) -> Unit) {
    activate = handler
  }

  override fun Activate(x: Int, y: Int) = EventQueue.invokeLater { activate(Point(x, y)) }
  override fun SecondaryActivate(x: Int, y: Int) {}
  override fun ContextMenu(x: Int, y: Int) {}
  override fun Scroll(delta: Int, orientation: String) {}
  override fun getObjectPath() = "/StatusNotifierItem"
  override fun toString() = "$Id at $busName$objectPath"

  /** Item ids are 1 + the index in [items]; 0 is the root. */
  private class MenuObject(private val items: List<MenuItem>) : DBusMenu {
    override val Version = UInt32(3)

    private fun properties(id: Int): Map<String, Variant<*>> =
      if (id == 0) mapOf("children-display" to Variant("submenu"))
      else mapOf("label" to Variant(items[id - 1].label), "enabled" to Variant(true), "visible" to Variant(true))

    private fun layout(id: Int, depth: Int): MenuLayout = MenuLayout(id, properties(id),
      if (id != 0 || depth == 0) emptyList()
      else items.indices.map { Variant(layout(it + 1, depth - 1), "(ia{sv}av)") })

    override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>) =
      Reply(UInt32(1), layout(parentId, recursionDepth))

    override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>) =
      ids.ifEmpty { (0..items.size).toList() }.map { MenuItemProperties(it, properties(it)) }

    override fun GetProperty(id: Int, name: String): Variant<*> = properties(id).getValue(name)

    override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
      if (eventId == "clicked") items.getOrNull(id - 1)?.let { EventQueue.invokeLater(it.action) }
    }

    override fun EventGroup(events: List<MenuEvent>): List<Int> {
      events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
      return emptyList()
    }

    override fun AboutToShow(id: Int) = false
    override fun AboutToShowGroup(ids: List<Int>) = Reply(emptyList<Int>(), emptyList<Int>())
    override fun getObjectPath() = MENU_PATH
  }

  private companion object {
    const val WATCHER = "org.kde.StatusNotifierWatcher"
    const val MENU_PATH = "/MenuBar"
    val instances = AtomicInteger()
  }
}
