// Stand-in for a Space instance's project API, read from space/projects.json: the starred projects with their
// repositories, a page at a time, and a repository's clone URLs. Both want a token the instance's sign-in issued.
package standinserver

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * `/api/http/projects?starred=true&$skip=<next>&$top=<n>` answers `{data, next, totalCount}` (pages of 2 unless `$top`
 * says otherwise); `/api/http/projects/<id>/repositories/<name>/url` answers `{httpUrl, sshUrl}` or 404.
 */
fun StandInServer.addSpaceRoutes(isToken: (String?) -> Boolean) {
  val projects = Json.parseToJsonElement(File(dir, "space/projects.json").readText())
    .jsonObject
    .getValue("projects")
    .jsonArray
    .map { it.jsonObject }
  fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

  route("/api/http/projects") { exchange ->
    if (!isToken(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))) {
      return@route exchange.respondJson(401, buildJsonObject { put("error", "invalid_token") })
    }
    val path = exchange.requestURI.path.removePrefix("/api/http/projects").trim('/').split('/')
    if (path == listOf("")) {
      // Only `starred`, `$skip` and `$top` are read from the query. The Space HTTP API's `$fields`
      // selection is ignored here, so each project goes out whole, as projects.json has it.
      val query = form(exchange.requestURI.rawQuery)
      val found = projects.filter { query["starred"] != "true" || it.getValue("starred").jsonPrimitive.boolean }
      val skip = query["\$skip"]?.toIntOrNull() ?: 0
      val page = found.drop(skip).take(query["\$top"]?.toIntOrNull() ?: 2)
      return@route exchange.respondJson(200, buildJsonObject {
        put("next", (skip + page.size).toString())
        put("totalCount", found.size)
        put("data", JsonArray(page))
      })
    }
    val project = projects.find { it.string("id") == path[0] }
    val repo = project?.getValue("repos")?.jsonArray?.map { it.jsonObject.string("name") }
      ?.find { it == path.getOrNull(2) }
    if (project == null || repo == null || path.size != 4 || path[1] != "repositories" || path[3] != "url") {
      return@route exchange.respond(404, "No such project or repository".toByteArray(), "text/plain")
    }
    val host = exchange.requestHeaders.getFirst("Host")
    exchange.respondJson(200, buildJsonObject {
      put("httpUrl", "http://$host/git/${project.string("key")}/$repo.git")
      put("sshUrl", "ssh://git@${host.substringBefore(':')}/${project.string("key")}/$repo.git")
    })
  }
}
