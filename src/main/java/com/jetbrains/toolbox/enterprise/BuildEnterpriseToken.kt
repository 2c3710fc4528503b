package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlinx.coroutines.CancellationException
import org.tinylog.kotlin.Logger

/**
 * The Authorization header value for [account], or null when there is no token; called with a download session in the
 * context.
 */
fun buildEnterpriseToken(
  provider: ToolboxEnterpriseAccountProvider,
  account: ToolboxEnterpriseAccount
): suspend () -> String? = {
  try {
    // Joined as "<tokenType> <accessToken>", the form an Authorization header value takes.
    provider.getToken(account.id).let { "${it.tokenType} ${it.accessToken}" }
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled caller stops instead of getting a null token.
    throw e
  }
  catch (e: Exception) {
    Logger.warn(e, "No enterprise token for ${account.email}")
    null
  }
}
