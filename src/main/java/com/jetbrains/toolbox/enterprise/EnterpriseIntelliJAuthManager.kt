package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import kotlinx.coroutines.withContext

/** Answers an IDE that asks for the enterprise token, while a config is in force and its account is signed in. */
class EnterpriseIntelliJAuthManager(
  @Suppress("UNUSED_PARAMETER") localApplications: LocalApplications,
  private val accountManager: AccountManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val downloadManager: DownloadManager,
) {
  /** The Authorization header value, or empty when there is none to give. */
  suspend fun handleTokenRequest(@Suppress("UNUSED_PARAMETER") args: List<String>): String {
    // With no config in force the reply is empty and no account is consulted.
    if (enterpriseConfigManager.solidConfig.value == null) return ""
    val provider = accountManager.enterprise
    // No signed-in account also gives an empty reply.
    val account = provider.activeAccount.value ?: return ""
    // buildEnterpriseToken needs a download session in the context; its null on failure becomes
    // "".
    return withContext(downloadManager.createSession()) { buildEnterpriseToken(provider, account)() }.orEmpty()
  }
}
