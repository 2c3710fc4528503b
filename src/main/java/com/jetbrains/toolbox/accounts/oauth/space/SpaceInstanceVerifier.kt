package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.i18n.i18n
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

internal class SpaceInstanceVerifier(private val downloadManager: DownloadManager) {

  suspend fun verify(url: String): String {
    val schemaIncludedUrl = if (url.trim().startsWith("http://") || url.trim().startsWith("https://")) {
      url.trim()
    }
    else {
      "https://" + url.trim()
    }

    try {
      // Keeps only scheme, host and port; any path, query or fragment is dropped.
      val urlWithoutTrailing = retrieveBaseUrl(schemaIncludedUrl.toHttpUrl())
      verifySpaceUrl(urlWithoutTrailing)
      return urlWithoutTrailing
    }
    catch (e: InvalidUrlException) {
      Logger.warn("Invalid Space URL '$schemaIncludedUrl': ${e.message}")
      throw e
    }
    catch (t: Throwable) {
      Logger.warn("Something went wrong while checking Space URL '$schemaIncludedUrl': ${t.message}")
      throw InvalidUrlException(i18n.tr("Invalid URL"))
    }
  }

  private suspend fun verifySpaceUrl(url: String) {
    val session: DownloadSession = downloadManager.createSession()
    val result = session.getAsync("$url/healthcheck", 1024L).first
    // Only NotConnected and Failed reject the instance; every other result is accepted.
    when (result) {
      is DownloadResult.NotConnected -> throw InvalidUrlException(i18n.tr("Server is unavailable"))
      is DownloadResult.Failed -> throw InvalidUrlException(i18n.tr("This is not a valid Space instance"))
      else -> {}
    }
  }

  private fun retrieveBaseUrl(httpUrl: HttpUrl): String {
    val domain = "${httpUrl.scheme}://${httpUrl.host}"
    return if ("https" == httpUrl.scheme && httpUrl.port == 443) {
      domain
    }
    else {
      "$domain:${httpUrl.port}"
    }
  }

}
