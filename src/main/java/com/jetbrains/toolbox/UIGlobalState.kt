package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.Dispatchers

/**
 * The process-wide UI bus: services post [UIEvent]s and set the modal [state]; the window and the
 * tray react on the Swing thread. Events posted before the listeners start (the first feed read
 * starts before the window) are replayed to them.
 */
class UIGlobalState : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Swing) {
  /**
   * With no listener the newest 64 events are kept for replay; with slow listeners tryEmit fails
   * once 128 events are buffered.
   */
  private val mutableEvents = MutableSharedFlow<UIEvent>(replay = 64, extraBufferCapacity = 64)
  val events: SharedFlow<UIEvent> = mutableEvents

  val state = MutableStateFlow<UIModalState>(UIModalState.Normal)

  @Volatile
  var windowShown: Boolean = false

  fun post(event: UIEvent) {
    // tryEmit never suspends, so any thread or non-suspending code can post; its result is not
    // checked.
    mutableEvents.tryEmit(event)
  }

  fun showWindow() = post(UIEvent.ShowWindow)
}
