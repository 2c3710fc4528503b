package com.jetbrains.toolbox

/** Loads the bytes behind a URL (icons, pictures) for the screens; an empty array when it cannot. */
interface ExternalResourceLoader {
  /** Loads until [endSession] share one download session. */
  fun startSession()
  /**
   * Closes the session that startSession opened, once for each startSession.
   */
  fun endSession()
  suspend fun load(uri: String): ByteArray
}
