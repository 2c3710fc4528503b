/*
 * Runs one IDE notification for a local feed item inside a coroutine named after its channel, item
 * name and build. Subclasses supply the actual send-and-wait step. Equality and hashing depend
 * only on the application directory, so two notifications for the same directory count as
 * duplicates in sets and maps.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

abstract class IdeNotification(protected val local: LocalFeedItem) {

  val stateKey: String
    get() = local.applicationDir

  suspend fun showNotification() {

    withContext(CoroutineName("IDE Notify ${local.channel} - ${local.feedItem.name} - ${local.feedItem.build}")) {
      coroutineScope {
        try {
          doSendNotificationAndWait()
        } catch (t: Throwable) {
          // Nothing is rethrown. Interruptions, and failures after the scope stops being active,
          // pass silently, and every other failure is only logged.
          if (t !is InterruptedException && t !is InterruptedIOException && isActive) {
            Logger.warn(t) { "Failed to complete IDE notification. ${t.message}" }
          }
        }
      }
    }
  }

  protected abstract suspend fun doSendNotificationAndWait()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Instances of different subclasses are never equal, even when they share a directory.
    if (javaClass != other?.javaClass) return false

    other as IdeNotification

    // hashCode() contains similar logic, be consistent
    return stateKey == other.stateKey
  }

  override fun hashCode(): Int {
    return stateKey.hashCode()
  }
}
