package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.StorageManager

/**
 * The feed is read from the URL in the system property `toolbox.feed.url` or else the environment variable
 * `TOOLBOX_FEED_URL`; with the internal setting "use staging", from `toolbox.feed.staging.url` or
 * `TOOLBOX_FEED_STAGING_URL`. Unset, they name the stand-in server on its usual port 8765. Until the first download
 * the feed bundled in the resources stands in.
 */
@Suppress("UNUSED_PARAMETER")
class FeedLocationProvider(
  userId: String,
  private val linkUpdater: LinkUpdater,
  accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  storageManager: StorageManager,
) {
  /**
   * The bundled feed read until the first download.
   */
  fun feedsFromResources(): List<String> = listOf("/feeds/main.xz.sig")

  fun feeds(): List<FeedLocation> {
    val staging = settingsManager.settings.value.internal.useStaging
    val property = if (staging) "toolbox.feed.staging.url" else "toolbox.feed.url"
    // The variable name is the property upper-cased with dots as underscores: "toolbox.feed.url"
    // gives "TOOLBOX_FEED_URL". The property wins over the variable.
    val url = System.getProperty(property) ?: System.getenv(property.uppercase().replace('.', '_'))
      ?: "http://127.0.0.1:8765/feed/${if (staging) "staging" else "main"}.xz.sig"
    // Passed through linkUpdater, so a relative URL resolves against the enterprise server.
    return listOf(linkUpdater.updateIfNeeded(FeedLocation(url)))
  }
}
