// Stand-in for the servers the app talks to, for runs and tests here: one HTTP server on 127.0.0.1 that serves the
// signed tool feed and the tool packages (FeedRoutes.kt; the self-update package is a stand-in build 1.1.0 of this
// app, see its launcher), takes the statistics uploads (StatisticsRoutes.kt), stands
// in for the sign-in service and a Space instance (AccountRoutes.kt) and for an IDE's local notification endpoint
// (IdeNotificationRoutes.kt) and an enterprise server (EnterpriseRoutes.kt). Run:
// standinserver.StandInServerKt <port> [<stubs/standinserver>] [<file>], the last to write the signed feed, with
// package links on that port, to <file> and exit
package standinserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.tinylog.kotlin.Logger

/** Binds at once ([port] 0 picks a free one); [dir] holds the plain sources the routes serve from. */
class StandInServer(port: Int, val dir: File = File("stubs/standinserver")) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val baseUrl = "http://127.0.0.1:${server.address.port}"

  /** Serves the paths under [prefix]; an exception in [handler] answers 500. */
  fun route(prefix: String, handler: (HttpExchange) -> Unit) {
    server.createContext(prefix) { exchange ->
      exchange.use {
        Logger.info { "${it.requestMethod} ${it.requestURI}" }
        try {
          handler(it)
        }
        catch (t: Throwable) {
          Logger.error(t, "Failed to answer ${it.requestURI}")
          it.respond(500, "${t.message}".toByteArray(), "text/plain")
        }
      }
    }
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)
}

fun HttpExchange.respond(status: Int, body: ByteArray, contentType: String) {
  responseHeaders.set("Content-Type", contentType)
  sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
  responseBody.write(body)
}

fun main(args: Array<String>) {
  val server = StandInServer(args.firstOrNull()?.toInt() ?: 0, File(args.getOrElse(1) { "stubs/standinserver" }))
  val feed = server.addFeedRoutes()
  server.addStatisticsRoutes()
  server.addEnterpriseRoutes(server.addAccountRoutes())
  server.addIdeNotificationRoutes()
  args.getOrNull(2)?.let { return File(it).writeBytes(feed) }
  server.start()
  println(
    "Stand-in server at ${server.baseUrl}; tool feed: ${server.baseUrl}$FEED_PATH; " +
      "sign-in: ${server.baseUrl}$ACCOUNT_PATH; enterprise: ${server.baseUrl}$ENTERPRISE_PATH"
  )
}
