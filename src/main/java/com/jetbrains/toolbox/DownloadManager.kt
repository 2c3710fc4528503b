/*
 * Performs HTTP GETs through a DownloadSession carried in the coroutine context. getAsync and
 * getFile both give the private get an output factory. get builds the request, suspends on
 * Call.await and maps the status to a DownloadResult. On success it streams the body to the output
 * on the IO dispatcher, with a size limit and progress reports. An IOException becomes Cancelled
 * or NotConnected instead of propagating.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

interface DownloadManager {
  fun createSession(): DownloadSession

  /** The download cache: installation files are kept here. */
  fun getDownloadDirectory(): File

  fun getFileDownloader(): DownloadSession
}

sealed interface DownloadResult {
  data object Downloaded : DownloadResult
  data object NotModified : DownloadResult
  data object Cancelled : DownloadResult
  /** The server answered, but not with what was asked for. */
  data class Failed(val error: String) : DownloadResult
  /** No answer: the connection, the proxy or TLS failed. */
  data class NotConnected(val error: String) : DownloadResult
}

class InvalidUrlException(message: String) : Exception(message)

/**
 * Requests made with the same settings (proxy, trust); a coroutine context element, so code run
 * `withContext(session)` finds it with [getSession].
 */
class DownloadSession(internal val client: OkHttpClient) : AbstractCoroutineContextElement(DownloadSession) {
  /**
   * The companion is the context key, so `context[DownloadSession]` finds the session.
   */
  companion object Key : CoroutineContext.Key<DownloadSession>

  /** GET [url] into memory; a body over [limit] bytes (unless negative) fails. */
  suspend fun getAsync(
    url: String,
    limit: Long,
    progress: ActionProgress? = null,
    requestAuthorisationToken: String? = null,
  ): Pair<DownloadResult, ByteArray> {
    val bytes = ByteArrayOutputStream()
    /**
     * The bytes come back with any result; after a failure midway they hold what arrived before
     * it.
     */
    val result = get(url, limit, progress, requestAuthorisationToken, null) { bytes }
    return result to bytes.toByteArray()
  }

  /**
   * GET [url] into [file] through a partial file, so [file] is whole or untouched. An existing
   * [file] is asked for as modified since it was written, and kept when the server answers 304.
   */
  suspend fun getFile(
    url: String,
    file: File,
    limit: Long,
    progress: ActionProgress?,
    requestAuthorisationToken: String?
  ): DownloadResult {
    val part = file.resolveSibling(file.name + ".part")
    // Only an existing file with a real timestamp sends If-Modified-Since; lastModified gives 0
    // for a missing file.
    val modifiedSince = file.lastModified().takeIf { file.isFile && it > 0 }
    val result = get(url, limit, progress, requestAuthorisationToken, modifiedSince) {
      // get calls this only once the body is to be written, so the directories and the part file
      // appear only then.
      file.parentFile?.mkdirs()
      part.outputStream()
    }
    if (result is DownloadResult.Downloaded) {
      // The old file is replaced only by a complete download; on NotModified or any failure it
      // stays and the part file is deleted.
      Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } else {
      part.delete()
    }
    return result
  }

  private suspend fun get(
    url: String,
    limit: Long,
    progress: ActionProgress?,
    authorization: String?,
    modifiedSince: Long?,
    output: () -> OutputStream,
  ): DownloadResult {
    val request = Request.Builder()
      .url(url.toHttpUrlOrNull() ?: return DownloadResult.Failed("Invalid URL: $url"))
      .apply {
        authorization?.let { header("Authorization", it) }
        modifiedSince?.let {
          header(
            "If-Modified-Since",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC))
          )
        }
      }
      .build()
    val call = client.newCall(request)
    return try {
      call.await().use { response ->
        val body = response.body!!
        // Minus one when the server gives no length; then only the loop's count can hit the limit,
        // and progress gets -1 as the total.
        val length = body.contentLength()
        when {
          // 304 is checked first because isSuccessful is false for it.
          response.code == 304 -> DownloadResult.NotModified
          !response.isSuccessful -> DownloadResult.Failed("$url: HTTP ${response.code} ${response.message}".trimEnd())
          limit >= 0 && length > limit -> DownloadResult.Failed("$url: $length bytes, over the limit of $limit")
          else -> withContext(Dispatchers.IO) {
            output().use { out ->
              val source = body.byteStream()
              val buffer = ByteArray(64 * 1024)
              var done = 0L
              while (true) {
                // Cancellation ends the loop with CancellationException, which the IOException
                // catch below lets through.
                ensureActive()
                val n = source.read(buffer)
                if (n < 0) break
                done += n
                // True when 0 <= limit < done: with limit 100, the first read that takes done past
                // 100 fails before any of it is written.
                if (limit in 0 until done)
                  return@withContext DownloadResult.Failed("$url: over the limit of $limit bytes")
                out.write(buffer, 0, n)
                progress?.transferred(done, length)
              }
            }
            DownloadResult.Downloaded
          }
        }
      }
    } catch (e: IOException) {
      // An IOException on a call already cancelled, as await does on coroutine cancellation,
      // counts as Cancelled.
      if (call.isCanceled()) DownloadResult.Cancelled else DownloadResult.NotConnected(e.message ?: e.toString())
    }
  }
}

fun CoroutineContext.getSession(): DownloadSession = this[DownloadSession]
  ?: errorResult("No download session in this context")

fun CoroutineContext.getHttpClient(): OkHttpClient = getSession().client

/**
 * Suspends until OkHttp's callback answers; cancelling the coroutine cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
  continuation.invokeOnCancellation { cancel() }
  enqueue(object : Callback {
    override fun onResponse(call: Call, response: Response) =
      continuation.resume(response) { _, value, _ -> value.close() }
    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
  })
}
