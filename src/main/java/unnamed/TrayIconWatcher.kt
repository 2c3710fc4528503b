/*
 * Returns a coroutine body that collects the app's UI events for as long as its scope runs.
 */
package unnamed

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Shows each [UIEvent.Notification] as a balloon at the Windows tray icon. */
fun trayIconWatcher(uiGlobalState: UIGlobalState, trayIcon: TrayIcon): suspend CoroutineScope.() -> Unit = {
  uiGlobalState.events.collect(TrayIconNotificationFilter(FlowCollector<UIEvent> {
    // The cast assumes the filter passes only Notification events; any other event would throw
    // ClassCastException here.
    NativeInteropWin32.showTrayNotification(trayIcon.trayIconPtr, WString((it as UIEvent.Notification).message))
  }))
}
