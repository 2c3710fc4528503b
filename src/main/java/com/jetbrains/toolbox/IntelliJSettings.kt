package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import java.util.UUID

/** The options of an IDE's VM options file, one a line; comments and blank lines left out. */
class VmOptions(val options: List<String>) {
  /**
   * The last matching line wins, and only the first '=' splits, so "-Dfoo=a=b" gives "a=b".
   */
  fun getSystemProperty(name: String) = options.lastOrNull { it.startsWith("-D$name=") }?.substringAfter('=')
}

object VmOptionsEditor {
  /**
   * A missing file reads as no options rather than an error.
   */
  fun readVmOptions(path: File) = VmOptions(
    if (path.isFile) path.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
    else emptyList()
  )

  fun writeVmOptions(path: File, options: List<String>) {
    // The folder is created if needed and the file is rewritten whole. Comments dropped by the
    // read are lost on an edit.
    path.parentFile.mkdirs()
    path.writeText(options.joinToString("\n", postfix = "\n"))
  }
}

/** The channel's VM options file, which the launch hands to the IDE. */
fun LocalFeedItem.getVmOptionsPath(): File = channel.channelDirectory / "$applicationType.vmoptions"

/** The IDE's config folder: as set in the VM options, else the platform default. Null for other tools. */
val LocalFeedItem.configPath: File?
  get() {
    val platform = feedItem.intelliJPlatform ?: return null
    // The order is idea.config.path from the VM options, then $XDG_CONFIG_HOME, then ~/.config. An
    // example result is ~/.config/JetBrains/IntelliJIdea2024.1.
    return IntelliJSettings.getChannelVmOptions(this).getSystemProperty("idea.config.path")?.let(::File)
      ?: (
        System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }?.let(::File)
          ?: (File(System.getProperty("user.home")) / ".config")
      ) / "JetBrains" / platform.dataDirectoryName
  }

/** Keeps the VM options of IntelliJ-based tools: the IDE defaults, the token and port file the IDE answers on. */
class IntelliJSettings(
  private val localApplications: LocalApplications,
  private val plugins: IntelliJPluginsProxy
) : ApplicationHandler() {
  override val name = "IntelliJSettings"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) =
    ensureCorrectSettings(item, plugins)
  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) =
    ensureCorrectSettings(item, plugins)
  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) =
    ensureCorrectSettings(item, plugins)

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    // The file belongs to the channel, so it is deleted only when no item of that channel remains.
    if (localApplications.localItems.value.none { it.channel == item.channel }) item.getVmOptionsPath().delete()
  }

  companion object {
    fun getChannelVmOptions(item: LocalFeedItem) = VmOptionsEditor.readVmOptions(item.getVmOptionsPath())

    /** With [onlyIfExists] a missing file stays missing. */
    fun editChannelVmOptions(
      item: LocalFeedItem,
      onlyIfExists: Boolean = false,
      editor: (List<String>) -> List<String>
    ) {
      val path = item.getVmOptionsPath()
      // Without onlyIfExists, a missing file is created from an empty option list.
      if (onlyIfExists && !path.exists()) return
      VmOptionsEditor.writeVmOptions(path, editor(VmOptionsEditor.readVmOptions(path).options))
    }

    fun writeVmOptionsInOrder(path: File, ide: List<String>, enterprise: List<String>, user: List<String>) =
      VmOptionsEditor.writeVmOptions(path, (ide + enterprise + user).distinct())

    fun ensureCorrectSettings(item: LocalFeedItem, plugins: IntelliJPluginsProxy) {
      val platform = item.feedItem.intelliJPlatform ?: return
      editChannelVmOptions(item) { current ->
        val options = current.ifEmpty {
          platform.vmoptionsContent?.lines()?.map(String::trim)?.filter(String::isNotEmpty).orEmpty()
        }
        val vmOptions = VmOptions(options)
        // The token and port file are added only when absent, so the token stays the same across
        // refreshes.
        options + listOfNotNull(
          "-Dtoolbox.notification.token=${UUID.randomUUID()}"
            .takeIf { vmOptions.getSystemProperty("toolbox.notification.token") == null },
          "-Dtoolbox.notification.portFile=${item.channel.channelDirectory / ".port"}"
            .takeIf { vmOptions.getSystemProperty("toolbox.notification.portFile") == null },
        )
      }
    }
  }
}
