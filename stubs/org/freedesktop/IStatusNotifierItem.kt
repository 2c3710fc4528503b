// Stand-in for the tray library's D-Bus interfaces: the KDE/freedesktop StatusNotifierItem, the
// com.canonical.dbusmenu menu it points to, and the org.kde.StatusNotifierWatcher it registers with.
package org.freedesktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** An ARGB32 image, bytes in network order, rows top to bottom. */
class Pixmap(@field:Position(0) @JvmField val width: Int,
             @field:Position(1) @JvmField val height: Int,
             @field:Position(2) @JvmField val data: ByteArray) : Struct()

@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
  enum class Category { ApplicationStatus, Communications, SystemServices, Hardware }

  @get:DBusBoundProperty(name = "Category") val categoryName: String
  @get:DBusBoundProperty val Id: String
  @get:DBusBoundProperty val Title: String
  @get:DBusBoundProperty val Status: String
  @get:DBusBoundProperty val IconName: String
  @get:DBusBoundProperty val IconPixmap: List<Pixmap>
  @get:DBusBoundProperty val IconThemePath: String
  @get:DBusBoundProperty val ItemIsMenu: Boolean
  @get:DBusBoundProperty val Menu: DBusPath

  fun Activate(x: Int, y: Int)
  fun SecondaryActivate(x: Int, y: Int)
  fun ContextMenu(x: Int, y: Int)
  fun Scroll(delta: Int, orientation: String)
}

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
  fun RegisterStatusNotifierItem(service: String)
}

/** A menu entry and its submenu entries, `(ia{sv}av)`. */
class MenuLayout(@field:Position(0) @JvmField val id: Int,
                 @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
                 @field:Position(2) @JvmField val children: List<Variant<*>>) : Struct()

class MenuItemProperties(@field:Position(0) @JvmField val id: Int,
                         @field:Position(1) @JvmField val properties: Map<String, Variant<*>>) : Struct()

class MenuEvent(@field:Position(0) @JvmField val id: Int,
                @field:Position(1) @JvmField val eventId: String,
                @field:Position(2) @JvmField val data: Variant<*>,
                @field:Position(3) @JvmField val timestamp: UInt32) : Struct()

class Reply<A, B>(@field:Position(0) @JvmField val first: A, @field:Position(1) @JvmField val second: B) : Tuple()

@DBusInterfaceName("com.canonical.dbusmenu")
interface DBusMenu : DBusInterface {
  @get:DBusBoundProperty val Version: UInt32

  fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Reply<UInt32, MenuLayout>
  fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<MenuItemProperties>
  fun GetProperty(id: Int, name: String): Variant<*>
  fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
  fun EventGroup(events: List<MenuEvent>): List<Int>
  fun AboutToShow(id: Int): Boolean
  fun AboutToShowGroup(ids: List<Int>): Reply<List<Int>, List<Int>>
}
