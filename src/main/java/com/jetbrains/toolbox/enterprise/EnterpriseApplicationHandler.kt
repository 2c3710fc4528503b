/*
 * Keeps machine-level enterprise settings applied to installed tools that have an IntelliJ
 * platform and were not detected. Each new solidConfig refreshes installed applications and then
 * reapplies settings to the active item of every channel, while the install, change and refresh
 * callbacks all go through configureItem. Enabling writes the predefined vm options first. Then,
 * inside a download session, it fetches a token, asks the enterprise server for this tool's
 * settings, and applies vm options, required plugins and disabled plugins in that order. Disabling
 * removes the predefined vm options and resets the channel settings, and happens only when the
 * config or its path is missing.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.VmOptionsEditor
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.getVmOptionsPath
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * applicationRefresher is only used inside init, so it is not kept as a field.
 */
class EnterpriseApplicationHandler(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    private val pendingActions: ApplicationPendingActions,
    private val channelSettingsManager: ChannelSettingsManager,
    private val locals: LocalApplications,
    private val history: LocalApplicationsHistoryHolder,
    private val intelliJPluginsProxy: IntelliJPluginsProxy,
    private val tbePluginManager: TbePluginManager,
    applicationRefresher: ApplicationsRefresher
) : ApplicationHandler() {
    override val name: String
        get() = "Enterprise Application Handler"

    /**
     * This one instance encodes the request and decodes the response in getToolOptions.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json { jsonBuilderConfig() }

    init {
        // The collector runs in enterpriseConfigManager's scope. collectLatest cancels an
        // unfinished refresh or update when a newer config arrives, so only the latest config is
        // fully applied.
        enterpriseConfigManager.launch {
            enterpriseConfigManager.solidConfig.collectLatest {
                applicationRefresher.refreshInstalledApplications()
                updateEnterpriseVmOptionsForAllTools()
            }
        }
    }

    /**
     * The current config and path are read again here rather than the emitted value, and a null in
     * either ends the update with no change.
     */
    private suspend fun updateEnterpriseVmOptionsForAllTools() {
        val config = enterpriseConfigManager.solidConfig.value ?: return
        val configPath = enterpriseConfigManager.configPath ?: return

        val enterpriseAccountProvider = accountManager.enterprise
        // Waits at most 30 seconds for the first non-empty account list and takes its first
        // account, as the per-item configuration does; a timeout ends the update without
        // touching any tool.
        val enterpriseAccount = withTimeoutOrNull(30_000L) {
            // wait until the accounts are loaded
            enterpriseAccountProvider.accounts.first { it.count() > 0 }.firstOrNull()
        } ?: return

        // first determine the list of applications we need to process
        val items = locals.localItems.value.groupBy { it.channel }.map { (channel, channelItems) ->
            history.getHistory(channel).getActiveItem(channelItems)
        }.filter { it.feedItem.intelliJPlatform != null && !it.isDetected }

        // now we can iterate through them
        for (item in items) {
            // A null subscription skips that item. use closes the hidden progress after
            // enableEnterprise, and plugins are never force-updated on this path.
            pendingActions.subscribe(item, i18n.tr("Updating configuration"), ActionProgress.ProgressType.HIDDEN)?.use {
                enableEnterprise(
                    item,
                    it,
                    config,
                    configPath,
                    isForcePluginUpdate = false,
                    buildEnterpriseToken(enterpriseAccountProvider, enterpriseAccount),
                )
            }
        }
    }

    /**
     * Installs are always configured, so with no config in place a fresh install goes through
     * disableEnterprise.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        configureItem(item, progress)
    }

    /**
     * Only a present config triggers work here, and it forces a plugin update; with no config a
     * changed item is left as it is, unlike an install.
     */
    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        if (enterpriseConfigManager.solidConfig.value != null) {
            configureItem(item, progress, true)
        }
    }

    /**
     * Progress supplied by the caller is used directly. Otherwise a hidden progress is subscribed,
     * and a null subscription means nothing is configured.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        progress?.also {
            configureItem(item, progress)
            return
        }
        pendingActions.subscribe(item, i18n.tr("Updating configuration"), ActionProgress.ProgressType.HIDDEN)?.use {
            configureItem(item, it)
        }
    }

    /**
     * The account is taken from the current list without waiting, unlike the all-tools update.
     * With config and path set but no account loaded yet, the item is left untouched.
     */
    private suspend fun configureItem(item: LocalFeedItem, progress: ActionProgress, isForcePluginUpdate: Boolean = false) {
        if (item.isDetected) return
        if (item.feedItem.intelliJPlatform==null) return
        val config = enterpriseConfigManager.solidConfig.value
        val configPath = enterpriseConfigManager.configPath
        val enterpriseAccountProvider = accountManager.enterprise
        val enterpriseAccount = enterpriseAccountProvider.accounts.value.firstOrNull()
        if (config != null && configPath != null) {
            if (enterpriseAccount != null) {
                enableEnterprise(item, progress, config, configPath, isForcePluginUpdate, buildEnterpriseToken(enterpriseAccountProvider, enterpriseAccount))
            }

        } else {
            disableEnterprise(item)
        }
    }

    private suspend fun enableEnterprise(
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        configPath: Path,
        isForcePluginUpdate: Boolean,
        enterpriseToken: suspend () -> String?
    ) {
        // Predefined vm options are written before any token or server call, so they stay applied
        // even when those later steps fail.
        setPredefinedVmOptions(item, configPath)
        // Plugin processing runs in the coroutine context of a new download session from
        // downloadManager.
        withContext(downloadManager.createSession()) {
            tbePluginManager.processPlugins(
                item,
                config,
                progress,
                enterpriseToken,
                isForcePluginUpdate
            )
        }
    }

    /**
     * Predefined vm options are removed before the channel settings are updated with
     * disableEnterpriseSettingsUpdate.
     */
    private suspend fun disableEnterprise(item: LocalFeedItem) {
        removePredefinedVmOptions(item)
        channelSettingsManager.updateSettings(item.channel, disableEnterpriseSettingsUpdate)
    }

    private suspend fun TbePluginManager.processPlugins(
        item: LocalFeedItem,
        config: TbeMachineConfig,
        progress: ActionProgress,
        enterpriseToken: suspend () -> String?,
        isForcePluginUpdate: Boolean,
    ) {
        // Without a token, no server request is made and the vm option and plugin steps are all
        // skipped.
        val token = enterpriseToken() ?: return
        // options may be null after a failed request; updateEnterpriseVmOptionsIfRequired then
        // returns early.
        val options = getToolOptions(config, token, item)
        updateEnterpriseVmOptionsIfRequired(item, options)
        // Later token requests fetch a fresh token and fall back to the first one when the
        // provider returns null.
        updateRequiredEnterprisePlugins(options, item, progress, config, isForcePluginUpdate) {
            enterpriseToken() ?: token
        }
        updateEnterpriseDisabledPluginsIfRequired(item, options)
    }

    private fun setPredefinedVmOptions(
        item: LocalFeedItem,
        configPath: Path
    ) {
        IntelliJSettings.editChannelVmOptions(
            item,
            editor = predefinedVmOptionsEditor(configPath),
        )
    }

    /**
     * Posts a JSON body naming this one tool with the raw token as the Authorization header.
     * Success yields the matching tool entry, while a non-success code or any exception is logged
     * and yields null.
     */
    private suspend fun getToolOptions(
        config: TbeMachineConfig,
        token: String,
        item: LocalFeedItem
    ): EnterpriseSettingsResponse.Tool? {
        return try {
            val reqData = EnterpriseSettingsRequest(
                tools = listOf(AppTypeAndBuild(appType = item.applicationType, build = item.build))
            )
            val request = Request.Builder()
                .post(json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData).toRequestBody("application/json".toMediaType()))
                .url(config.tbeServerUrl + "/api/tools/settings")
                .header("User-Agent", Build.userAgent)
                .header("Authorization", token)
                .build()

            coroutineContext.getHttpClient().newCall(request).await().use { response ->
                if (response.isSuccessful) {

                    // A missing body counts as an empty tool list, so the lookup below returns
                    // null.
                    val settingsResponse =
                        response.body?.use { body ->
                            json.decodeFromString(
                                EnterpriseSettingsResponse.serializer(),
                                body.charStream().use { it.readText() })
                        } ?: EnterpriseSettingsResponse(emptyList())

                    // Both appType and build must match; a response listing only another build of
                    // the same application gives null.
                    settingsResponse.tools.find { it.appType == item.applicationType && it.build == item.build }
                } else {
                    // The error body is read only so it can be logged.
                    val message = response.body?.charStream()?.use { it.readText() }

                    Logger.info("Retrieving enterprise options failed with code ${response.code} and message $message")
                    null
                }
            }
        } catch (e: Exception) {
            Logger.warn("Failed to retrieve enterprise options. ${e.message}")
            null
        }
    }

    /**
     * Keeps the user's own edits while replacing enterprise options. Example: IDE defaults [A, B],
     * old enterprise [C], file [A, C, D] and vmOptionsToAdd [C, E] give added-by-user [D] and
     * removed-by-user [B], so [A], then [C, E], then [D] are written.
     */
    suspend fun updateEnterpriseVmOptionsIfRequired(item: LocalFeedItem, options: EnterpriseSettingsResponse.Tool?) {
        val vmOptions = options?.vmOptions
        if (vmOptions == null) {
            Logger.debug("No custom vmOptions for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
            return
        }

        // The old enterprise options must be read before updateSettings below replaces them, or
        // user edits could not be told apart from them.
        val oldEnterpriseVmOptions = channelSettingsManager.loadChannelSettings(item)?.enterpriseVmOptions ?: listOf()

        channelSettingsManager.updateSettings(
            item.channel,
            vmOptionsSettingsUpdate(vmOptions)
        )
        // The file is read after the settings update but before it is rewritten.
        val currentVmOptions = VmOptionsEditor.readVmOptions(item.getVmOptionsPath()).options

        // With no platform or no vmoptions content, the IDE defaults are empty and only enterprise
        // and user options count.
        val ideVmOptions = item.feedItem.intelliJPlatform?.vmoptionsContent?.lines() ?: listOf()

        // Options present now that neither the previous enterprise options nor the IDE defaults contain
        val vmOptionsAddedByUser = currentVmOptions.filter {
            it !in oldEnterpriseVmOptions && it !in ideVmOptions
        }

        // Previous enterprise options and IDE defaults that are missing now
        val vmOptionsRemovedByUser = (oldEnterpriseVmOptions + ideVmOptions).distinct().filter { it !in currentVmOptions }

        // Options removed by the user are not written back
        IntelliJSettings.writeVmOptionsInOrder(
            item.getVmOptionsPath(),
            ideVmOptions.filter { it !in vmOptionsRemovedByUser },
            vmOptions.vmOptionsToAdd.filter {it !in vmOptionsRemovedByUser},
            vmOptionsAddedByUser
        )

        // Runs only after the vm options file has been rewritten.
        IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }

    /**
     * Uses removePredefinedVmOptionsEditor to undo what setPredefinedVmOptions writes.
     */
    private fun removePredefinedVmOptions(item: LocalFeedItem) {
        IntelliJSettings.editChannelVmOptions(
            item,
            true,
            removePredefinedVmOptionsEditor(),
        )
    }

    companion object
}
