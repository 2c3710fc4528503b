/*
 * build adds the tool's current script name to the settings model, but only while shell scripts
 * are enabled. apply stores a changed name in both the given settings and the channel settings. It
 * then rewrites the script if scripts are on.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/** The name of a tool's shell script, shown while shell scripts are on; a new name rewrites the script at once. */
class OSShellLaunchersSettingsModelSectionProvider(
  private val settingsManager: SettingsManager,
  private val osShellScriptsManager: OsShellScriptsManagerImpl,
) : SettingsModelSectionProvider {
  override fun build(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) =
    if (settingsManager.settings.value.shellScripts.enabled)
      model.copy(shellScriptName = osShellScriptsManager.scriptName(item))
    else model

  override suspend fun apply(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) {
    // Trimmed blank names and unchanged names stop here. For example, " idea " trims to "idea" and
    // is ignored when "idea" is already the script name.
    val name = model.shellScriptName?.trim()?.takeIf { it.isNotEmpty() && it != osShellScriptsManager.scriptName(item) }
      ?: return
    settings.shellScriptName = name
    // setScriptName saves the name to the channel settings through the manager, so later
    // scriptName calls return it.
    osShellScriptsManager.setScriptName(item, name)
    val selfSettings = settingsManager.settings.value
    // writeScript deletes the script stored under the old name, because its stored path differs
    // from the new one.
    if (selfSettings.shellScripts.enabled) osShellScriptsManager.writeScript(item, selfSettings)
  }
}
