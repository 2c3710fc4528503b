// Stand-in for the sign-in services: the account service under /account, a Space instance at the root and the
// enterprise server's sign-in under /enterprise (EnterpriseRoutes.kt). All sign in one fixed user with OAuth
// (authorization code with PKCE); the authorize page sends the browser straight back to the app's callback, no
// password asked.
package standinserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val ACCOUNT_PATH = "/account"

private class Grant(val challenge: String, val redirectUri: String)

/**
 * The account service: `/account/oauth/authorize`, `/account/oauth/token` (code and refresh grants) and
 * `/account/profile`. A Space instance: `/healthcheck`, `/oauth/auth`, `/oauth/token`, `/api/http/organization`
 * and `/api/http/team-directory/profiles/me`, and its projects (SpaceRoutes.kt). The enterprise server:
 * `/enterprise/oauth/authorize`, `/enterprise/oauth/token` and `/enterprise/api/profile`. The profile endpoints want a
 * token this server issued; the answer tells whether a request carries one.
 */
fun StandInServer.addAccountRoutes(): (HttpExchange) -> Boolean {
  val grants = ConcurrentHashMap<String, Grant>()
  val accessTokens = ConcurrentHashMap.newKeySet<String>()
  val refreshTokens = ConcurrentHashMap.newKeySet<String>()

  fun authorize(exchange: HttpExchange) {
    val query = form(exchange.requestURI.rawQuery)
    val redirectUri = query["redirect_uri"]
    val challenge = query["code_challenge"]
    if (redirectUri == null || challenge == null ||
      query["code_challenge_method"] != "S256" || query["response_type"] != "code"
    ) {
      return exchange.respond(
        400,
        "A code request with an S256 challenge and a redirect_uri is expected".toByteArray(),
        "text/plain"
      )
    }
    val code = UUID.randomUUID().toString()
    grants[code] = Grant(challenge, redirectUri)
    val callback = "$redirectUri?code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)}"
    exchange.responseHeaders.set("Location", callback)
    exchange.respond(
      302,
      "<html><body><a href=\"$callback\">Back to the app</a></body></html>".toByteArray(),
      "text/html"
    )
  }

  fun token(exchange: HttpExchange) {
    val request = form(exchange.requestBody.readBytes().decodeToString())
    val granted = when (request["grant_type"]) {
      "authorization_code" -> grants.remove(request["code"])?.let { grant ->
        val verifier = request["code_verifier"].orEmpty()
        val s256 = Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        s256 == grant.challenge && request["redirect_uri"] == grant.redirectUri
      } ?: false
      "refresh_token" -> refreshTokens.remove(request["refresh_token"])
      else -> false
    }
    if (!granted) return exchange.respondJson(400, buildJsonObject { put("error", "invalid_grant") })
    val access = UUID.randomUUID().toString().also(accessTokens::add)
    val refresh = UUID.randomUUID().toString().also(refreshTokens::add)
    exchange.respondJson(200, buildJsonObject {
      put("access_token", access)
      put("token_type", "Bearer")
      put("expires_in", 3600)
      put("refresh_token", refresh)
      put("id_token", "standin-id-token-$access")
    })
  }

  fun signedIn(exchange: HttpExchange) =
    exchange.requestHeaders.getFirst("Authorization")?.let { it.removePrefix("Bearer ") in accessTokens } == true

  fun withToken(answer: JsonObject): (HttpExchange) -> Unit = { exchange ->
    if (signedIn(exchange)) exchange.respondJson(200, answer)
    else exchange.respondJson(401, buildJsonObject { put("error", "invalid_token") })
  }

  route("$ACCOUNT_PATH/oauth/authorize", ::authorize)
  route("$ACCOUNT_PATH/oauth/token", ::token)
  val profile = buildJsonObject {
    put("id", "standin-user")
    put("email", "user@example.com")
    put("name", "Stand-in User")
  }
  route("$ACCOUNT_PATH/profile", withToken(profile))

  route("/healthcheck") { it.respond(200, "OK".toByteArray(), "text/plain") }
  route("/oauth/auth", ::authorize)
  route("/oauth/token", ::token)
  route("/api/http/organization", withToken(buildJsonObject { put("name", "Stand-in Organization") }))
  route("/api/http/team-directory/profiles/me", withToken(buildJsonObject {
    put("id", "standin-profile")
    put("username", "standin")
  }))
  addSpaceRoutes { it in accessTokens }

  route("$ENTERPRISE_PATH/oauth/authorize", ::authorize)
  route("$ENTERPRISE_PATH/oauth/token", ::token)
  route("$ENTERPRISE_PATH/api/profile", withToken(profile))
  return ::signedIn
}

internal fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
  val (key, value) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
  key to value
}

internal fun HttpExchange.respondJson(status: Int, body: JsonObject) =
  respond(status, body.toString().toByteArray(), "application/json")
