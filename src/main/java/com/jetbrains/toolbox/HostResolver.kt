package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.UrlParser

/** The host of a clone URL (`https://host/…`, `ssh://git@host:port/…`, `git@host:path`); null for a local path. */
class HostResolver {
  /**
   * The protocol check is what tells a local path from a remote URL.
   */
  fun getGitHost(url: String): String? = UrlParser(url).takeIf { it.protocol.isNotEmpty() }?.host
}
