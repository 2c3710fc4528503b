/*
 * Narrows a downloaded feed to the tools the enterprise server allows. filter sends every (type,
 * build) pair to allowed(), which needs a signed-in enterprise account and its token. filter then
 * keeps feed and patch items whose key is in the returned set. Any failure along the way,
 * including being signed out, yields an empty set, so no item is offered.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.enterprise.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse
import com.jetbrains.toolbox.enterprise.buildEnterpriseToken
import com.jetbrains.toolbox.enterprise.jsonBuilderConfig
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getHttpClient
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * The rules come from the enterprise server named by the enterprise configuration: asked for the settings of every
 * tool and build in the feed, it answers those it allows, and only they (and patches to them) pass. Without a
 * configuration every item passes; without an answer, none.
 */
class FeedFilterManagerImpl(
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) : FeedFilterManager {
  /**
   * Needed because jsonBuilderConfig is marked ExperimentalSerializationApi.
   */
  @OptIn(ExperimentalSerializationApi::class)
  private val json = Json { jsonBuilderConfig() }

  override suspend fun filter(result: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
    // Without a config, the result comes back unchanged and no request is made.
    val config = enterpriseConfigManager.solidConfig.value ?: return result
    val allowed = try {
      // allowed() takes its HTTP client from coroutineContext, so it must run inside this session
      // context.
      withContext(downloadManager.createSession()) {
        allowed(config, result.feedItems.map { AppTypeAndBuild(it.applicationType, it.build) })
      }
    }
    catch (e: CancellationException) {
      // Rethrown so that cancellation is not mistaken for a refusal.
      throw e
    }
    catch (e: Exception) {
      Logger.warn(e, "No tool settings from ${config.tbeServerUrl}: no tool is offered")
      // Fails closed: with no answer, every item is dropped.
      emptySet()
    }
    // A patch is keyed by the build it leads to. With allowed {(IIU, 241.1)}, feed item IIU 241.2
    // is dropped, while a patch with id IIU and toBuild 241.1 is kept.
    return result.copy(feedItems = result.feedItems.filter { AppTypeAndBuild(it.applicationType, it.build) in allowed },
      patchItems = result.patchItems.filter { AppTypeAndBuild(it.id, it.toBuild) in allowed })
  }

  private suspend fun allowed(config: TbeMachineConfig, tools: List<AppTypeAndBuild>): Set<AppTypeAndBuild> {
    val provider = accountManager.enterprise
    // Signed out means an exception, which filter turns into an empty set.
    val account = provider.activeAccount.value ?: errorResult("Not signed in to ${config.tbeServerUrl}")
    // buildEnterpriseToken returns a function; calling it gives the Authorization value, or null.
    val token = buildEnterpriseToken(provider, account)() ?: errorResult("No token for ${config.tbeServerUrl}")
    // distinct sends each repeated (type, build) pair once.
    val request = Request.Builder()
      .post(json.encodeToString(EnterpriseSettingsRequest.serializer(), EnterpriseSettingsRequest(tools.distinct()))
        .toRequestBody("application/json".toMediaType()))
      .url(config.tbeServerUrl + "/api/tools/settings")
      .header("User-Agent", Build.userAgent)
      .header("Authorization", token)
      .build()
    // use closes the response on every path.
    return coroutineContext.getHttpClient().newCall(request).await().use { response ->
      if (!response.isSuccessful) errorResult("HTTP ${response.code}")
      // Only appType and build are taken from each tool; its VM options and plugins are ignored
      // here. The body is read on the IO dispatcher.
      json.decodeFromString(
        EnterpriseSettingsResponse.serializer(),
        withContext(Dispatchers.IO) { response.body!!.string() }
      ).tools.map { AppTypeAndBuild(it.appType, it.build) }.toSet()
    }
  }
}
