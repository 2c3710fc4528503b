/*
 * Sends a JSON notification to a locally running IntelliJ-platform IDE over HTTP and decodes its
 * JSON reply, returning null on any failure. The address and token come from
 * parseIntelliJLocalAddress, which reads system properties from the channel's VM options and a
 * port file. Blocking OkHttp work runs inside runInterruptible within coroutineScopeWithRelease.
 * There, bindCancellation registers a cancel or close hook for the call, the response and the
 * body. Each hook fires if the coroutine is cancelled and again as a release action, and release
 * actions run in reverse order once the request finishes.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

suspend fun postNotificationToIntelliJServer(
    local: LocalFeedItem,
    path: String,
    data: IntelliJApiUpdateNotification
): IntelliJApiUpdateNotificationResponse? = coroutineScopeWithRelease {
    val addr = parseIntelliJLocalAddress(local) ?: return@coroutineScopeWithRelease null
    val base = addr.baseUrl
    val token = addr.token
    Logger.info { "Notifying IDE ${local.toDebugMessage()} running at $base: $path, $data" }

    // The read timeout is twice the heartbeat, so 5000 ms gives 10000 ms. Duration.ZERO removes
    // any overall call limit, and connection failures are not retried.
    val client = OkHttpClient.Builder()
        .readTimeout((data.heartbeatMillis * 2L), TimeUnit.MILLISECONDS)
        .connectTimeout(1, TimeUnit.SECONDS)
        .callTimeout(Duration.ZERO)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(false)
        .build()

    val request = Request.Builder()
        .post(jsonxPrettyPrinted.encodeToString(IntelliJApiUpdateNotification.serializer(), data).toRequestBody("application/json".toMediaType()))
        .header("Authorization", "toolbox $token")
        .header("Connection", "close")
        .header("User-Agent", Build.userAgent)
        .header("Accept-Encoding", "identity")
        .url("${base}/api/toolbox/${path}")
        .build()

    val call = client.newCall(request)

    // Bound before execute so that cancelling the coroutine cancels the call and aborts the
    // blocking execute.
    bindCancellation(call)

    // Any failure, including the exception that a cancelled call raises, is logged and becomes
    // null, and the whole function then returns null.
    val response = runInterruptible {
        try {
            call.execute()
        } catch (t: Throwable) {
            val details = "IDE ${local.toDebugMessage()} has not responded on $base. ${t.message}"
            Logger.info { details }
            Logger.debug(t) { details }
            return@runInterruptible null
        }
    } ?: return@coroutineScopeWithRelease null

    bindCancellation(response)

    // Throws if the coroutine was cancelled meanwhile. coroutineScopeWithRelease still runs its
    // releases before rethrowing.
    yield()

    runInterruptible {
        try {
            // Only 200 is accepted, so any other code, including other 2xx codes, yields null.
            if (response.code != 200) {
                Logger.warn { "IDE ${local.toDebugMessage()} has returned an invalid response code on $base: ${response.code} ${response.message}" }
                return@runInterruptible null
            }

            val responseBody = response.body
            if (responseBody == null) {
                Logger.warn { "IDE ${local.toDebugMessage()} has not returned a body in the response code on $base" }
                return@runInterruptible null
            }

            bindCancellation(responseBody)

            val result = readResponseString(responseBody.byteStream())
                ?: return@runInterruptible null

            val parsed = jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), result)
            Logger.info { "IDE ${local.toDebugMessage()} server notification triggered from $base: $parsed" }

            parsed
        } catch (t: Throwable) {
            val details = "IDE ${local.toDebugMessage()} server connection to $base cancelled: ${t.message}"
            Logger.info { details }
            Logger.debug(t) { details }
            null
        }
    }
}

/**
 * The receiver is the enclosing scope, so isActive reflects its cancellation. For the input "
 * {...}", the two spaces are skipped and '{' becomes the first byte kept. Cancellation is checked
 * only while skipping spaces, and copyTo relies on the close hook to stop.
 */
private fun CoroutineScope.readResponseString(stream: InputStream): String? {
    var byte: Int
    // Skip leading spaces before the actual response
    while (true) {
        if (Thread.currentThread().isInterrupted) return null
        if (!isActive) return null
        byte = stream.read()
        if (byte != ' '.code) break
    }

    // A negative value means the stream ended, either empty or holding only spaces.
    if (byte < 0) return null
    if (Thread.currentThread().isInterrupted) return null
    if (!isActive) return null

    return ByteArrayOutputStream().let { byteArrayOutputStream ->
        byteArrayOutputStream.write(byte)
        stream.copyTo(byteArrayOutputStream)
        byteArrayOutputStream.toString(Charsets.UTF_8)
    }
}

fun LocalFeedItem.toDebugMessage() =
    "$channelId - ${feedItem.name} - ${feedItem.build}"

fun parseIntelliJLocalAddress(local: LocalFeedItem): IntelliJLocalAddressInfo? {
    local.feedItem.intelliJPlatform ?: return null
    val vmOptions = runCatching {
        IntelliJSettings.getChannelVmOptions(local)
    }.getOrNull() ?: return null
    val token = vmOptions.getSystemProperty("toolbox.notification.token")?.takeIf { it.isNotBlank() } ?: return null
    val portFile = vmOptions.getSystemProperty("toolbox.notification.portFile")?.takeIf { it.isNotBlank() } ?: return null
    val port = runCatching {
        Files.readString(Path.of(portFile), Charsets.UTF_8).trim().toInt().takeIf { it in 100 until 65536 }
    }.getOrNull() ?: return null

    return IntelliJLocalAddressInfo(
        baseUrl = "http://127.0.0.1:$port",
        token = token
    )
}

/**
 * Release action that cancels the job and waits for it to finish.
 */
private fun ReleasingCoroutineScope.releaseFinally(job: Job) = releaseFinally {
    job.cancelAndJoin()
}

private fun <T : Call> ReleasingCoroutineScope.bindCancellation(call: T) {
    bindCancellation { call.cancel() }
    releaseFinally { call.cancel() }
}

private fun ReleasingCoroutineScope.bindCancellation(closeable: Closeable) {
    bindCancellation { closeable.close() }
    releaseFinally { closeable.close() }
}

/**
 * The child suspends until it is cancelled, then runs cancel and ignores any exception.
 * Cancellation comes either from the scope or from the registered cancelAndJoin release. The
 * release is also required for another reason: coroutineScope waits for all children, so without
 * it the function would never return.
 */
private fun ReleasingCoroutineScope.bindCancellation(cancel: () -> Unit) {
    val childJob = launch {
        suspendCancellableCoroutine<Unit> {
            it.invokeOnCancellation {
                runCatching { cancel() }
            }
        }
    }

    releaseFinally(childJob)
}

/**
 * The action's outcome is captured so that releases run on success, failure and cancellation
 * alike. Releases run last-registered first, and a failing release is only logged, so it never
 * replaces the result. The list is synchronized because hooks may be registered from different
 * threads.
 */
private suspend fun <T> coroutineScopeWithRelease(action: suspend ReleasingCoroutineScope.() -> T): T = coroutineScope {
    val releases = mutableListOf<suspend () -> Unit>()

    val scopeWithRelease = object : CoroutineScope by this@coroutineScope, ReleasingCoroutineScope {
        override fun releaseFinally(release: suspend () -> Unit) {
            synchronized(releases) {
                releases.add(release)
            }
        }
    }

    val result = runCatching {
        scopeWithRelease.action()
    }

    releases.reversed().forEach {
        runCatching {
            it()
        }.onFailure {
            Logger.debug(it) { "Failed to handle termination task. ${it.message}" }
        }
    }

    result.getOrThrow()
}
