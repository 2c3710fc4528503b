package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import kotlinx.coroutines.flow.update

/** One section of a tool's settings: read into the model, and applied back from it. */
interface SettingsModelSectionProvider {
  fun build(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel): ToolSettingsModel

  /** [settings] are saved for the channel afterwards. */
  suspend fun apply(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel)
}

/** The IDE's data location, kept as its config and system paths in the VM options. */
class IntelliJSettingsModelSectionProvider(
  channelSettingsManager: ChannelSettingsManager,
  private val plugins: IntelliJPluginsProxy
) : SettingsModelSectionProvider {
  /**
   * Items without an IntelliJ platform keep the model as is. The data location is the parent of
   * the config path, e.g. "/d/config" gives "/d". It is null when the option is unset.
   */
  override fun build(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) =
    if (item.feedItem.intelliJPlatform == null) model
    else model.copy(
      intellij = ToolSettingsModel.IntelliJ(
        IntelliJSettings.getChannelVmOptions(item).getSystemProperty("idea.config.path")?.let { File(it).parent }
      )
    )

  override suspend fun apply(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) {
    // Without an IntelliJ section, the VM options stay untouched.
    val intellij = model.intellij ?: return
    // Both options are dropped first, so they are never duplicated. A null location leaves them
    // out. Location "/d" writes "/d/config" and "/d/system", which build reads back as "/d".
    IntelliJSettings.editChannelVmOptions(item) { options ->
      options.filterNot { it.startsWith("-Didea.config.path=") || it.startsWith("-Didea.system.path=") } +
        intellij.dataLocation?.let {
          listOf("-Didea.config.path=${File(it, "config")}", "-Didea.system.path=${File(it, "system")}")
        }.orEmpty()
    }
    // Runs after the options are written, so it sees the new paths.
    IntelliJSettings.ensureCorrectSettings(item, plugins)
  }
}

/** ReSharper is set up inside Visual Studio; its section has nothing to keep here. */
class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {
  override fun build(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) = model
  override suspend fun apply(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) {}
}

/** The name the user gave a tool; shown at once, before the list is built again. */
class CustomNameSettingsModelSectionProvider(private val applicationDataHolder: ApplicationManagerModelHolderImpl) :
  SettingsModelSectionProvider {
  override fun build(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) =
    model.copy(customName = settings.customName.ifEmpty { null })

  override suspend fun apply(item: LocalFeedItem, settings: ChannelSettings, model: ToolSettingsModel) {
    // A null name changes nothing. A blank name trims to "", which build then shows as null.
    val name = model.customName?.trim() ?: return
    settings.customName = name
    // Every shown entry on this channel gets the name at once, without waiting for the list to be
    // rebuilt.
    applicationDataHolder.model.update { m ->
      m.copy(localEntries = m.localEntries.map {
        if (it.localItem.channel == item.channel) it.copy(customName = name) else it
      })
    }
  }
}
