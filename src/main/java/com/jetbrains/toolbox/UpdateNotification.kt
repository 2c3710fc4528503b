/*
 * Reports an update to a handler as a change. It passes the new install result, with the model
 * entry's local item as the previous state that was replaced.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

class UpdateNotification(
  private val installResult: LocalFeedItem,
  private val modelLocal: ApplicationManagerModelLocalEntry,
  private val progress: ActionProgress
) {
  suspend operator fun invoke(listener: ApplicationHandler) {
    listener.onApplicationChanged(installResult, modelLocal.localItem, progress)
  }
}
