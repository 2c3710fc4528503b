/*
 * Downloads resources into byte arrays. Between startSession and endSession one shared download
 * session is reused; outside them each load creates a fresh session.
 */
package com.jetbrains.toolbox

class ResourceLoader(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager
) : ExternalResourceLoader {
    private var session: DownloadSession? = null
    override fun startSession() {
        session = downloadManager.createSession()
    }

    override fun endSession() {
        session = null
    }

    override suspend fun load(uri: String): ByteArray {
        val progressIndicator = progressManager.createProgress(uri, ActionProgress.ProgressType.HIDDEN)
        val loadingSession = session ?: downloadManager.createSession()
        // The hidden progress indicator is closed once getAsync returns.
        val (loadResult, bytes) = progressIndicator.use { loadingSession.getAsync(uri, 5000000, it) }
        // Any result other than Downloaded yields an empty array instead of an error, so callers
        // must check for zero length.
        return if (loadResult is DownloadResult.Downloaded) {
            bytes
        } else {
            ByteArray(0)
        }
    }
}
