/*
 * Claims any URL whose part before '?' equals SPACE_LOGIN. It connects the service with the
 * instance parameter when present. It returns true even without one, so no other handler receives
 * the URL.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.accounts.queryParameter
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.services.SPACE_SERVICE_ID
import java.net.URI

private const val SPACE_LOGIN = "jetbrains://toolbox/space/login"

/** `jetbrains://toolbox/space/login?instance=<url>` starts the sign-in to that Space instance. */
class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {
  override suspend fun handle(url: URI): Boolean {
    if (url.toString().substringBefore('?') != SPACE_LOGIN) return false
    // A missing instance parameter does nothing, yet the URL stays claimed.
    url.queryParameter("instance")?.let { serviceManager.connect(SPACE_SERVICE_ID, SpaceServiceConfig(it)) }
    return true
  }
}
