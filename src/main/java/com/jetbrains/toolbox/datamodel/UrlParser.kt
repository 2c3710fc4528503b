package com.jetbrains.toolbox.datamodel

import java.net.URI

/**
 * The parts of a repository URL: `https://host:8080/org/repo.git`, `ssh://git@host/org/repo` or the
 * scp form `git@host:org/repo.git` (protocol "ssh"). A bare `host/org/repo` has the protocol "".
 */
class UrlParser(url: String) {
  val protocol: String
  val host: String?
  val port: Int?
  val path: String?

  init {
    // Matches "user@host:path" where the colon is not followed by "//"; the host holds no ':' or
    // '/'. It is only used when "://" is absent.
    val scp = Regex("^(?:[^@/]+@)?([^:/]+):(?!//)(.*)$").find(url)
    when {
      "://" in url -> {
        // An unparsable URL keeps its protocol but has a null host, port and path.
        val uri = runCatching { URI(url) }.getOrNull()
        protocol = url.substringBefore("://").lowercase()
        host = uri?.host?.lowercase()
        // URI reports -1 when no port is given, which becomes null here.
        port = uri?.port?.takeIf { it >= 0 }
        path = uri?.path
      }
      scp != null -> {
        protocol = "ssh"
        host = scp.groupValues[1].lowercase()
        port = null
        // For example, "git@host:org/repo.git" gives the path "/org/repo.git".
        path = "/" + scp.groupValues[2].trimStart('/')
      }
      else -> {
        protocol = ""
        // For example, "host/org/repo" gives host "host" and path "/org/repo". A bare "host" gives
        // a null path.
        host = url.substringBefore('/').lowercase().ifEmpty { null }
        port = null
        path = url.substringAfter('/', "").let { if (it.isEmpty()) null else "/$it" }
      }
    }
  }
}
