// Stand-in for a running IDE's local notification endpoint under /api/toolbox/, where the app tells an IDE of an
// available update or a needed restart.
package standinserver

import java.util.Collections
import org.tinylog.kotlin.Logger

const val IDE_NOTIFICATION_PATH = "/api/toolbox/"

/**
 * Takes `/api/toolbox/update-notification` and `/api/toolbox/restart-notification`: records "<method slug>
 * <Authorization header> <body>" for each notice, sends a heartbeat space, then answers with [status] and this
 * process's pid.
 */
fun StandInServer.addIdeNotificationRoutes(status: String = "declined"): List<String> {
  val received = Collections.synchronizedList(mutableListOf<String>())
  route(IDE_NOTIFICATION_PATH) {
    if (it.requestMethod != "POST") return@route it.respond(405, byteArrayOf(), "text/plain")
    val notice = "${it.requestURI.path.removePrefix(IDE_NOTIFICATION_PATH)} " +
      "${it.requestHeaders.getFirst("Authorization")} ${it.requestBody.readBytes().decodeToString()}"
    Logger.info { "IDE notified: $notice" }
    received += notice
    it.respond(
      200,
      " {\"status\": \"$status\", \"pid\": ${ProcessHandle.current().pid()}}".toByteArray(),
      "application/json"
    )
  }
  return received
}
