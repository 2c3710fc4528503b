/*
 * Each OAuthClient serves one service. newLogin makes a PendingLogin holding a fresh state,
 * verifier and authorize URL. After the callback, exchange posts the code with that verifier.
 * refresh either reuses the token or posts its refresh token. Both exchange and refresh go through
 * request, which turns the JSON reply into an OAuthToken whose expiry is counted from now().
 * fetchJson and queryParameter serve the account providers.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.getSession
import java.net.URI
import java.net.URLDecoder
import java.time.ZoneOffset
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Sent in the authorize URL and in every token request.
 */
private const val CLIENT_ID = "toolbox"

/** Makes the OAuth clients (authorization code with PKCE) of the sign-in services. */
class ClientProvider(private val timeProvider: TimeProvider, private val securityCodeProvider: SecurityCodeProvider) {
  /** [redirectUri] is the `jetbrains://` callback the service sends the browser to. */
  fun client(baseUrl: String, authorizePath: String, tokenPath: String, redirectUri: String, scope: String) =
    OAuthClient(baseUrl, authorizePath, tokenPath, redirectUri, scope)

  /**
   * Seconds since the epoch in UTC, the same unit as OAuthToken.expiresAt.
   */
  private fun now() = timeProvider.dateTimeNow().toEpochSecond(ZoneOffset.UTC)

  inner class OAuthClient internal constructor(
    val baseUrl: String,
    private val authorizePath: String,
    private val tokenPath: String,
    val redirectUri: String,
    private val scope: String,
  ) {
    fun newLogin(): PendingLogin {
      // Verifier and state are separate random codes. Only the verifier's challenge goes into the
      // URL; the verifier itself stays in PendingLogin until exchange.
      val verifier = securityCodeProvider.newCode()
      val state = securityCodeProvider.newCode()
      val url = "$baseUrl$authorizePath".toHttpUrl().newBuilder()
        .addQueryParameter("response_type", "code")
        .addQueryParameter("client_id", CLIENT_ID)
        .addQueryParameter("redirect_uri", redirectUri)
        .addQueryParameter("scope", scope)
        .addQueryParameter("state", state)
        .addQueryParameter("code_challenge", securityCodeProvider.challenge(verifier))
        .addQueryParameter("code_challenge_method", "S256")
        .build().toString()
      return PendingLogin(this, state, verifier, url)
    }

    /** Needs a download session in the context, as [refresh] does. */
    suspend fun exchange(login: PendingLogin, code: String) =
      request(
        null,
        "grant_type" to "authorization_code",
        "code" to code,
        "code_verifier" to login.verifier,
        "redirect_uri" to redirectUri
      )

    /** [token] itself while it is good for another minute. */
    suspend fun refresh(token: OAuthToken): OAuthToken =
      if (token.expiresAt > now() + 60) token
      else request(
        token,
        "grant_type" to "refresh_token",
        "refresh_token" to (token.refreshToken ?: errorResult("The sign-in has expired"))
      )

    // previous is null for a code exchange and the old token for a refresh. For refresh, expiresAt
    // 1000 is reused while now() is below 940; from 940 on, a new token is requested.
    private suspend fun request(previous: OAuthToken?, vararg form: Pair<String, String>): OAuthToken {
      // client_id comes first, then the pairs in the order given.
      val body = FormBody.Builder()
        .add("client_id", CLIENT_ID)
        .apply { form.forEach { add(it.first, it.second) } }
        .build()
      // The HTTP client comes from the coroutine context, which is why callers must run inside a
      // download session.
      val call = coroutineContext.getHttpClient()
        .newCall(Request.Builder().url("$baseUrl$tokenPath").post(body).build())
      // use closes the response on the error path as well as after reading.
      val text = call.await().use {
        // A non-success status ends the call before the body is read.
        if (!it.isSuccessful) errorResult("Sign-in at $baseUrl failed: HTTP ${it.code}")
        // Reading the body blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { it.body!!.string() }
      }
      val json = Json.parseToJsonElement(text).jsonObject
      // Fields the reply leaves out fall back to previous or to fixed defaults. For example,
      // expires_in 600 at now() 1000 gives expiresAt 1600, and without expires_in it gives 4600. A
      // reply without refresh_token or id_token keeps the previous ones.
      return OAuthToken(
        json.string("token_type") ?: "Bearer",
        json.string("access_token") ?: errorResult("No access token from $baseUrl"),
        json.string("refresh_token") ?: previous?.refreshToken,
        json.string("id_token") ?: previous?.idToken,
        now() + (json["expires_in"]?.jsonPrimitive?.long ?: 3600),
      )
    }
  }
}

/** A sign-in begun in the browser: the callback must bring back [state]. */
class PendingLogin(val client: ClientProvider.OAuthClient, val state: String, val verifier: String, val url: String)

/** [expiresAt] in seconds since the epoch. */
@Serializable
data class OAuthToken(
  val tokenType: String,
  val accessToken: String,
  val refreshToken: String?,
  val idToken: String?,
  val expiresAt: Long,
) {
  /**
   * Only the type and access token, as sent in an Authorization header.
   */
  val secure get() = SecureAccountToken(tokenType, accessToken)
}

/**
 * Null when the key is absent; otherwise the primitive's text.
 */
internal fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

/** GETs a JSON object with [token]; needs a download session in the context. */
internal suspend fun fetchJson(url: String, token: SecureAccountToken): JsonObject {
  // The Authorization value is the token type, a space, then the access token.
  val (result, bytes) = coroutineContext.getSession()
    .getAsync(url, 1L shl 20, null, "${token.tokenType} ${token.accessToken}")
  // Any result other than Downloaded fails with that result in the message.
  if (result != DownloadResult.Downloaded) errorResult("Failed to read $url: $result")
  // The bytes are decoded as UTF-8 and must hold a JSON object.
  return Json.parseToJsonElement(bytes.decodeToString()).jsonObject
}

/**
 * Works on the raw query, splitting pairs on '&' and each pair on its first '='. Name and value
 * are both decoded, and the first match wins. A name without '=' yields an empty string, and a URI
 * with no query yields null. For example, "state=a%20b&code=x" gives "a b" for "state".
 */
internal fun URI.queryParameter(name: String): String? = rawQuery?.split('&')
  ?.map { it.split('=', limit = 2) }
  ?.firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
  ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
