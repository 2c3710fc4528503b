/*
 * Sends a desktop notification through NotificationsLinux to a NotificationsHost on the session
 * bus. It then checks that invoking the notification's default action emits UIEvent.ShowWindow on
 * the UIGlobalState passed in. The host puts each received notification into a queue that the test
 * polls for up to 30 s. The ShowWindow collector is launched before any click so the event cannot
 * be missed.
 */
package com.jetbrains.toolbox

import desktophost.NotificationsHost
import desktophost.ReceivedNotification
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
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

      // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
      // before the first click.
      val shown = launch(start = CoroutineStart.UNDISPATCHED) {
        uiGlobalState.events.first { it == UIEvent.ShowWindow }
      }
      // A click that arrives before the app has read Notify's reply is ignored, so click until the window opens.
      withTimeout(30_000) {
        // The loop stops once the collector has seen ShowWindow and completed; after 30 s
        // withTimeout fails the test.
        while (shown.isActive) {
          host.invokeAction(notification.id, "default")
          delay(300)
        }
      }
    } finally {
      host.close()
    }
  }
}
