package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/** Hands a `jetbrains://` URL to the first of [handlers] that accepts it. */
class JetBrainsProtocolHandler(private val handlers: List<ProtocolHandler>) : ProtocolHandler {
  override suspend fun handle(url: URI): Boolean {
    // `any` stops at the first handler that returns true. Other schemes never reach a handler.
    val handled = url.scheme == "jetbrains" && handlers.any { it.handle(url) }
    if (!handled) Logger.warn { "No handler for ${url.scheme}://${url.host}${url.path}" }
    return handled
  }
}
