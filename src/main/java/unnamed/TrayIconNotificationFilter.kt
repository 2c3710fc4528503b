package unnamed

import com.jetbrains.toolbox.UIEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on to [downstream] only values that are [UIEvent.Notification]
 */
class TrayIconNotificationFilter<in T>(val downstream: FlowCollector<T>) : FlowCollector<T> {
  /**
   * Values of any other type are dropped silently, so downstream sees only notifications.
   */
  override suspend fun emit(value: T) {
    if (value is UIEvent.Notification) {
      downstream.emit(value)
    }
  }
}
