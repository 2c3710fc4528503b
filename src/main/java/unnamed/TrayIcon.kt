/*
 * Shows a system tray icon as soon as a TrayIcon is constructed, choosing the path by operating
 * system, and lets callers ask where that icon sits. macOS and Windows return a native handle,
 * which withLocation later passes back to native code. Linux first tries a D-Bus
 * StatusNotifierItem, then a native AppIndicator, and keeps no handle. Every click or menu
 * callback ends in window.show or quit.
 */
package unnamed

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.sun.jna.Pointer
import com.sun.jna.WString
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger

/**
 * Tray icon management
 */
class TrayIcon(enabled: Boolean,
               themeManager: ThemeManager,
               uiGlobalState: UIGlobalState,
               window: ToolboxWindow,
               quit: () -> Unit) {
  /**
   * Holds a native handle on macOS and Windows. It is a zero pointer when the icon is disabled, on
   * Linux, or on any other system, and withLocation treats a zero pointer as having no icon
   * location.
   */
  val trayIconPtr: Pointer = if (enabled && OS.isMac) {
    // The click point is shifted 220 left and 5 down, so a click at (1000, 20) opens the window at
    // (780, 25); withLocation applies the same shift.
    NativeInteropMacOs.showTrayIcon(
      themeManager.nativeThemeCallback,
      NativeCallbackHolder.hold(NativeInteropMacOs.MacOsTrayIconCallback { x, y, focus ->
        window.show(com.jetbrains.toolbox.Point(x.toInt() - 220, y.toInt() + 5), null, focus)
      })
    )
  } else if (enabled && OS.isLinux) {
    try {
      val menu = listOf(
        StatusNotifierItem.MenuItem(i18n.tr("Open Toolbox")) { window.show(com.jetbrains.toolbox.Point.zero, null, true)},
        StatusNotifierItem.MenuItem(i18n.tr("Quit Toolbox")) { quit() }
      )
      val loader = Thread.currentThread().contextClassLoader
      // Sizes whose resource is absent are dropped by mapNotNull, so the list may hold fewer than
      // six pixmaps or none.
      val images = listOf(16, 22, 24, 32, 48, 64).mapNotNull { size ->
        loader.getResourceAsStream("toolbox$size.argb")?.use { iconStream ->
          IconLoader.loadPixmap(size, size, iconStream)
        }
      }
      try {
        val sni = StatusNotifierItem(
          id = "com.jetbrains.toolbox",
          title = "JetBrains Toolbox",
          category = IStatusNotifierItem.Category.ApplicationStatus,
          images = images,
          iconName = "toolbox-tray-color",
          applicationPath = StandardPaths.applicationDir.absolutePath,
          menu = menu
        ).also {
          it.onActivate { point ->
            window.show(com.jetbrains.toolbox.Point(point.x, point.y), null, true)
          }
        }
        Logger.info("Initialized StatusNotifierItem $sni")
      } catch (t: Throwable) {
        Logger.info(t, "Fallback to native AppIndicator")
        NativeInteropLinux.showTrayIcon(
            i18n.tr("Open Toolbox"), i18n.tr("Quit Toolbox"),
            NativeCallbackHolder.hold(TrayIconQuitCallback(quit)),
            NativeCallbackHolder.hold(TrayIconCallback { dx, dy, _ ->
              window.show(com.jetbrains.toolbox.Point(dx, dy), null, true)
            })
          )
      }
    } catch (t: Throwable) {
      // Errors, including ones from the fallback, are only logged, so construction still completes
      // with a zero pointer.
      Logger.error(t, "Failed to create tray icon")
    }
    Pointer(0)
  } else if (enabled && OS.isWindows) {
    NativeInteropWin32.showTrayIcon(WString(i18n.tr("Open Toolbox")),
                                    WString(i18n.tr("Quit Toolbox")),
                                    NativeCallbackHolder.hold(TrayIconQuitCallback(quit)),
                                    NativeCallbackHolder.hold(TrayIconCallback { dx, dy, focus ->
                                      window.show(com.jetbrains.toolbox.Point(dx, dy), null, focus)
                                    })).also { ptr ->
      Runtime.getRuntime().addShutdownHook(
        thread(start = false) {
          NativeInteropWin32.removeTrayIcon(ptr)
        }
      )
      uiGlobalState.launch(block = trayIconWatcher(uiGlobalState = uiGlobalState, trayIcon = this))
    }
  } else {
    Pointer(0)
  }

  fun withLocation(action: (com.jetbrains.toolbox.Point) -> Unit) {
    // JNA pointers compare by address, so this matches the zero pointer stored for the disabled,
    // Linux and unsupported cases.
    if (trayIconPtr == Pointer(0)) {
      action(com.jetbrains.toolbox.Point.zero)
    } else if (OS.isWindows) {
      NativeInteropWin32.withTrayIconLocation(trayIconPtr) { x, y ->
        action(com.jetbrains.toolbox.Point(x, y))
      }
    } else if (OS.isMac) {
      NativeInteropMacOs.withMenubarIconLocation(trayIconPtr) { x, y ->
        action(com.jetbrains.toolbox.Point(x.toInt() - 220, y.toInt() + 5))
      }
    } else {
      action(com.jetbrains.toolbox.Point.zero)
    }
  }
}
