package com.jetbrains.toolbox

import java.net.URI

/** One of the parts that answer `jetbrains://` URLs. */
interface ProtocolHandler {
  /** False when [url] is not for this handler. */
  suspend fun handle(url: URI): Boolean
}
