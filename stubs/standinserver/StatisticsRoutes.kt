// Stand-in for the maker's usage-statistics server: it takes the app's uploads at /statistics/upload and logs them.
package standinserver

import java.util.Collections
import org.tinylog.kotlin.Logger

const val STATISTICS_UPLOAD_PATH = "/statistics/upload"

/** Takes the app's usage-statistics uploads, one event a line, and logs them; returns the lines received so far. */
fun StandInServer.addStatisticsRoutes(): List<String> {
  val received = Collections.synchronizedList(mutableListOf<String>())
  route(STATISTICS_UPLOAD_PATH) {
    if (it.requestMethod != "POST") return@route it.respond(405, byteArrayOf(), "text/plain")
    val events = it.requestBody.readBytes().decodeToString().lines().filter(String::isNotBlank)
    Logger.info { "Statistics upload of ${events.size} events:\n${events.joinToString("\n")}" }
    received += events
    it.respond(200, byteArrayOf(), "text/plain")
  }
  return received
}
