package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Edited in place inside the channel settings manager's updates, hence the vars.
@Serializable
data class ChannelSettings(
  var filter: Filter = Filter(),
  @SerialName("install_automatically") var installAutomatically: Boolean = false,
  @SerialName("enterprise_installed_plugins")
  var enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
  @SerialName("enterprise_disabled_plugin_ids") var enterpriseDisabledPluginIds: List<String> = emptyList(),
  @SerialName("enterprise_not_disabled_plugin_ids") var enterpriseNotDisabledPluginIds: List<String> = emptyList(),
  @SerialName("enterprise_vm_options") var enterpriseVmOptions: List<String> = emptyList(),
  @SerialName("custom_name") var customName: String = "",
  // The file each handler wrote for the channel (a desktop entry, a shell script), by handler name.
  @SerialName("helper_paths") var helperPaths: Map<String, String> = emptyMap(),
  @SerialName("shell_script_name") var shellScriptName: String = "",
) {
  // Updates are offered down to quality; skipped holds the builds the user chose not to update to.
  @Serializable
  data class Filter(
    val quality: ApplicationQuality = ApplicationQuality.default,
    val skipped: MutableList<String> = mutableListOf()
  )
}

/**
 * unpackedPluginFolderName records the folder the plugin was unpacked into.
 */
@Serializable
data class EnterpriseInstalledPlugin(
  val url: String,
  @SerialName("plugin_id") val pluginId: String,
  @SerialName("unpacked_plugin_folder_name") val unpackedPluginFolderName: String
)
