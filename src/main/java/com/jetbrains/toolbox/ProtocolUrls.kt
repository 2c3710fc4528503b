package com.jetbrains.toolbox

import java.net.URI
import java.net.URLDecoder

/** Whether this is `jetbrains://toolbox/<path>`. */
internal fun URI.isToolbox(path: String) = scheme == "jetbrains" && host == "toolbox" && this.path.trim('/') == path

/**
 * The first decoded name that matches wins; a parameter without '=' gives "", and null means there
 * is no query or no such name.
 */
internal fun URI.queryValue(name: String): String? = rawQuery?.split('&')
  ?.map { it.split('=', limit = 2) }
  ?.firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
  ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
