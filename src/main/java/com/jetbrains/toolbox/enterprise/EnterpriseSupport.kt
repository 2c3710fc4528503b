/*
 * Helpers shared by the enterprise code: JSON settings for server payloads, editors for the
 * config-path VM option, ChannelSettings updaters and the version query parameter.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.datamodel.ChannelSettings
import java.nio.file.Path
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonBuilder
import okhttp3.HttpUrl

/** The VM option that tells an IDE where the enterprise config in force is. */
private const val CONFIG_PATH_OPTION = "-Dtoolbox.enterprise.config="

@ExperimentalSerializationApi
fun JsonBuilder.jsonBuilderConfig() {
  // Fields a server adds beyond the declared classes are skipped instead of failing the decode.
  ignoreUnknownKeys = true
  // Null properties are left out when encoding, and absent nullable ones decode as null.
  explicitNulls = false
}

/**
 * Removes old copies first, so exactly one remains: ["-Xmx2g", "-Dtoolbox.enterprise.config=/old"]
 * with /a/c.json becomes ["-Xmx2g", "-Dtoolbox.enterprise.config=/a/c.json"].
 */
fun predefinedVmOptionsEditor(configPath: Path): (List<String>) -> List<String> =
  { options -> removePredefinedVmOptionsEditor()(options) + "$CONFIG_PATH_OPTION${configPath.toAbsolutePath()}" }

fun removePredefinedVmOptionsEditor(): (List<String>) -> List<String> =
  { options -> options.filterNot { it.startsWith(CONFIG_PATH_OPTION) } }

/**
 * Empties all four enterprise lists.
 */
val disableEnterpriseSettingsUpdate: (ChannelSettings) -> Unit = {
  it.enterpriseInstalledPlugins = emptyList()
  it.enterpriseDisabledPluginIds = emptyList()
  it.enterpriseNotDisabledPluginIds = emptyList()
  it.enterpriseVmOptions = emptyList()
}

/**
 * Sets only the VM options and leaves the plugin lists as they are.
 */
fun vmOptionsSettingsUpdate(vmOptions: EnterpriseSettingsResponse.VmOptions): (ChannelSettings) -> Unit =
  { it.enterpriseVmOptions = vmOptions.vmOptionsToAdd }

fun HttpUrl.Builder.addEnterpriseSettingsRequest(): HttpUrl.Builder = addQueryParameter("toolboxVersion", Build.version)
