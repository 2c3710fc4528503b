package com.jetbrains.toolbox

/**
 * A downgrade is reported as a change, with previousItem as the state that was replaced.
 */
class DowngradeNotification(
  private val installResult: LocalFeedItem,
  private val previousItem: LocalFeedItem,
  private val progress: ActionProgress
) {
  suspend operator fun invoke(listener: ApplicationHandler) {
    listener.onApplicationChanged(installResult, previousItem, progress)
  }

}
