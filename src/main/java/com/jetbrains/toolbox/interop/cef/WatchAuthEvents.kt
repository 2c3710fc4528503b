/*
 * Listens to the account manager's auth events for as long as the calling coroutine runs, and
 * reacts to each one. For a login, it logs the event, shows a translated info message and shows
 * the window. For a logout, it logs and shows a message. Any other event type is ignored, and
 * reactTo offers the same loop as an extension call.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.i18n.i18n

import org.tinylog.kotlin.Logger

suspend fun watchAuthEvents(accountManager: AccountManagerImpl, notifications: Notifications, uiGlobalState: UIGlobalState) {
  // collect handles events one at a time, in order, so a slow notification delays the next event.
  accountManager.authEvent.collect { authEvent ->
    when (authEvent) {
      is AuthEvent.LoggedIn -> {
        Logger.info("Successfully logged in to ${authEvent.provider.displayName} / ${authEvent.account.id}")

        // Only an enterprise account whose config is manual skips the message and the window; any
        // other login type shows both.
        if (authEvent.account !is ToolboxEnterpriseAccount || !authEvent.config.manual) {
          val message = i18n.tra("Successfully logged in to {{account}}", "account" to authEvent.provider.displayName)
          notifications.showInfoMessage(message)
          uiGlobalState.showWindow()
        }
      }
      is AuthEvent.LoggedOut -> {
        Logger.info("Logged out from ${authEvent.provider.displayName} / ${authEvent.account.id}")
        val message = "Logged out from ${authEvent.provider.displayName}"
        notifications.showInfoMessage(message)
      }
      else -> {
        // Other auth events are ignored
      }
    }
  }
}

/**
 * Delegates to watchAuthEvents with this manager as the event source.
 */
suspend fun AccountManagerImpl.reactTo(notifications: Notifications, uiGlobalState: UIGlobalState) =
  watchAuthEvents(this, notifications, uiGlobalState)
