/*
 * Delivers one uninstalled item to a handler's uninstall callback when invoked.
 */
package com.jetbrains.toolbox

class UninstallNotification(private val uninstalledItem: LocalFeedItem) {
  suspend operator fun invoke(listener: ApplicationHandler) {
    listener.onApplicationUninstalled(uninstalledItem)

  }
}
