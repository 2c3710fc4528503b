package com.jetbrains.toolbox

import desktophost.NotificationsHost
import desktophost.ReceivedNotification
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class NotificationsLinuxTest {
  @Test
  fun `a desktop notification reaches the session bus and a click on it opens the window`() = runBlocking {
    val received = LinkedBlockingQueue<ReceivedNotification>()
    val host = NotificationsHost { received.put(it) }.start()
    try {
      val uiGlobalState = UIGlobalState()
      NotificationsLinux(uiGlobalState).showInfoMessage("Logged in as ann")
      val notification = received.poll(30, TimeUnit.SECONDS) ?: error("no notification reached the bus")
      assertEquals("Logged in as ann", notification.summary)
      assertEquals("default", notification.actions.first())

      val shown = launch(start = CoroutineStart.UNDISPATCHED) { uiGlobalState.events.first { it == UIEvent.ShowWindow } }
      host.invokeAction(notification.id, "default")
      withTimeout(30_000) { shown.join() }
    } finally {
      host.close()
    }
  }
}
