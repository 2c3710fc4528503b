// Stand-in for an enterprise server under /enterprise: it hands out its machine config (company name, logo, trust
// store), says which tools and builds its users may have and what each gets (VM options, plugins to install, plugins
// to disable), serves those plugins and names the oldest app version it allows, all from enterprise/enterprise.json.
// Its sign-in is in AccountRoutes.kt.
package standinserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

const val ENTERPRISE_PATH = "/enterprise"

/**
 * `/enterprise/api/machine-config`, `/enterprise/api/toolbox/minimum-version`, and for a user [signedIn] (a token its
 * sign-in issued): `POST /enterprise/api/tools/settings`, which answers only the asked tools and builds the data file
 * allows, and `/enterprise/plugins/<id>`, the plugin's folder zipped.
 */
fun StandInServer.addEnterpriseRoutes(signedIn: (HttpExchange) -> Boolean) {
  val data = Json.parseToJsonElement(File(dir, "enterprise/enterprise.json").readText()).jsonObject
  fun JsonObject.strings(key: String) = this[key]?.jsonArray?.map { it.jsonPrimitive.content }
  val tools = data.getValue("tools").jsonArray.map { it.jsonObject }
  val plugins = tools.flatMap { it["plugins"]?.jsonObject?.entries.orEmpty() }
    .associate { it.key to File(dir, it.value.jsonPrimitive.content) }
  val packed = ConcurrentHashMap<String, ByteArray>()

  fun settings(appType: String, build: String) = tools.find { it.getValue("appType").jsonPrimitive.content == appType }
    ?.takeIf { tool -> tool.strings("builds")?.contains(build) ?: true }
    ?.let { tool ->
      buildJsonObject {
        put("appType", appType)
        put("build", build)
        tool.strings("vmOptions")?.let { options ->
          putJsonObject("vmOptions") { put("vmOptionsToAdd", JsonArray(options.map(::JsonPrimitive))) }
        }
        tool["plugins"]?.jsonObject?.keys?.let { ids ->
          putJsonObject("enabledPlugins") {
            putJsonArray("autoInstalledPlugins") {
              ids.forEach {
                add(buildJsonObject {
                  put("url", "$ENTERPRISE_PATH/plugins/$it")
                  put("pluginId", it)
                })
              }
            }
          }
        }
        tool.strings("disabledPlugins")?.let { disabled ->
          putJsonObject("disabledPlugins") {
            put("disabledPluginIds", JsonArray(disabled.map(::JsonPrimitive)))
            put("notDisabledPluginIds", JsonArray(tool.strings("notDisabledPlugins").orEmpty().map(::JsonPrimitive)))
          }
        }
      }
    }

  route("$ENTERPRISE_PATH/api/machine-config") {
    it.respondJson(200, buildJsonObject {
      put("tbeServerUrl", baseUrl + ENTERPRISE_PATH)
      put("companyName", data.getValue("companyName").jsonPrimitive.content)
      put("companyLogoUrl", "data:image/svg+xml;base64," +
        Base64.getEncoder().encodeToString(File(dir, data.getValue("logo").jsonPrimitive.content).readBytes()))
      put(
        "httpsTrustStore",
        JsonArray(data.strings("trustStore").orEmpty().map { file -> JsonPrimitive(File(dir, file).readText()) })
      )
    })
  }
  route("$ENTERPRISE_PATH/api/toolbox/minimum-version") {
    it.respondJson(200, buildJsonObject {
      put("minimumVersion", data.getValue("minimumVersion").jsonPrimitive.content)
    })
  }
  route("$ENTERPRISE_PATH/api/tools/settings") { exchange ->
    if (!signedIn(exchange)) return@route exchange.respondJson(401, buildJsonObject { put("error", "invalid_token") })
    val asked = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
      .jsonObject
      .getValue("tools")
      .jsonArray
    exchange.respondJson(200, buildJsonObject {
      put("tools", buildJsonArray {
        asked.forEach { tool ->
          settings(
            tool.jsonObject.getValue("appType").jsonPrimitive.content,
            tool.jsonObject.getValue("build").jsonPrimitive.content
          )?.let(::add)
        }
      })
    })
  }
  route("$ENTERPRISE_PATH/plugins/") { exchange ->
    val id = exchange.requestURI.path.removePrefix("$ENTERPRISE_PATH/plugins/")
    val folder = plugins[id]
    when {
      !signedIn(exchange) -> exchange.respond(401, byteArrayOf(), "text/plain")
      folder == null -> exchange.respond(404, byteArrayOf(), "text/plain")
      else -> exchange.respond(200, packed.getOrPut(id) { pack(folder, "zip") }, "application/zip")
    }
  }
}
