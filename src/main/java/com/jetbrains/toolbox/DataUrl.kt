/*
 * Splits a `data:` URL into media type, base64 flag and payload; the payload is decoded only in
 * rawData.
 */
package com.jetbrains.toolbox

import java.net.URLDecoder
import java.util.Base64

/** An RFC 2397 `data:` URL, such as a feed item's icon. */
class DataUrl private constructor(val mediaType: String, private val base64: Boolean, private val data: String) {
  fun rawData(): ByteArray =
    if (base64) Base64.getMimeDecoder().decode(data)
    else URLDecoder.decode(data.replace("+", "%2B"), Charsets.UTF_8).toByteArray()

  companion object {
    fun fromString(url: String): DataUrl? {
      if (!url.startsWith("data:", ignoreCase = true)) return null
      val comma = url.indexOf(',').takeIf { it >= 0 } ?: return null
      // Index 5 skips `data:`; `data:,hi` gives text/plain, not base64, payload `hi`.
      val parameters = url.substring(5, comma).split(';')
      val mediaType = parameters.first().ifEmpty { "text/plain" }.lowercase()
      return DataUrl(
        mediaType,
        parameters.drop(1).any { it.equals("base64", ignoreCase = true) },
        url.substring(comma + 1)
      )
    }
  }
}
