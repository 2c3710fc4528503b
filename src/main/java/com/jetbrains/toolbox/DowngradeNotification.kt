package com.jetbrains.toolbox

/**
 * A downgrade is reported as a change, with actualItem as the state that was replaced.
 */
class DowngradeNotification(
  private val installResult: LocalFeedItem,
  private val actualItem: LocalFeedItem,
  private val progress: ActionProgress
) {
  suspend operator fun invoke(listener: ApplicationHandler) {
    listener.onApplicationChanged(installResult, actualItem, progress)
  }

}
