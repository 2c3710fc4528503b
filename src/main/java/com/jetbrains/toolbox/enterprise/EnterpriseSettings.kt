package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * One tool build; the key by which feed and patch items are matched against the server's answer.
 */
@Serializable
data class AppTypeAndBuild(val appType: String, val build: String)

/** The body of `POST <tbeServerUrl>/api/tools/settings`. */
@Serializable
data class EnterpriseSettingsRequest(val tools: List<AppTypeAndBuild>)

/** The server's settings for each tool asked about; a null part leaves that part of the tool as it is. */
@Serializable
data class EnterpriseSettingsResponse(val tools: List<Tool>) {
  /**
   * appType and build name the tool asked about.
   */
  @Serializable
  data class Tool(
    val appType: String,
    val build: String,
    val vmOptions: VmOptions? = null,
    val enabledPlugins: EnabledPlugins? = null,
    val disabledPlugins: DisabledPluginOptions? = null,
  )

  @Serializable
  data class VmOptions(val vmOptionsToAdd: List<String>)

  @Serializable
  data class EnabledPlugins(val autoInstalledPlugins: List<PluginInstallData>)

  /** [url] may be relative to the server. */
  @Serializable
  data class PluginInstallData(val url: String, val pluginId: String)

  @Serializable
  data class DisabledPluginOptions(val disabledPluginIds: List<String>, val notDisabledPluginIds: List<String>)
}
