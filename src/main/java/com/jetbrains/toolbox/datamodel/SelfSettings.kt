/*
 * Holds the app's own settings as one immutable serializable tree, with nested data classes for
 * the UI, internal, update, proxy, shell-script and project choices. Every field has a default, so
 * a key absent from the file decodes to that default. Changes go through copy: the project helpers
 * return a new SelfSettings with only the projects section replaced, and the caller must keep the
 * result. The instants in the hidden-projects map are written as ISO-8601 text by
 * InstantSerializer.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Enum values are written to the settings file by constant name, so these names are part of the
 * stored format.
 */
enum class Theme { Light, System, Dark }

enum class ProxyType { DISABLED, SYSTEM, AUTOMATIC, HTTP, SOCKS }

/** The render API that skiko is told to use; [Default] leaves the choice to skiko. */
enum class GraphicsApi(val skikoName: String) {
  /**
   * The empty skikoName names no API.
   */
  Default(""),
  OPENGL("OPENGL"),
  SOFTWARE("SOFTWARE"),
  SOFTWARE_FAST("SOFTWARE_FAST");

  companion object {
    /**
     * Every constant, Default included, in declaration order.
     */
    val AVAILABLE: List<GraphicsApi> = entries
  }
}

/**
 * Writes Instant.toString's ISO-8601 form and reads it back with Instant.parse, which throws on
 * other text such as a bare date.
 */
object InstantSerializer : KSerializer<Instant> {
  override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

/** The user's choices for the app itself, kept in `.settings.json`. */
@Serializable
data class SelfSettings(
  val ui: UiSettings = UiSettings(),
  val internal: InternalSettings = InternalSettings(),
  val autostart: Boolean = true,
  val update: UpdateSettings = UpdateSettings(),
  val statistics: StatisticsSettings = StatisticsSettings(),
  val proxy: ProxySettings = ProxySettings(),
  val tools: ToolsSettings = ToolsSettings(),
  @SerialName("shell_scripts") val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
  /** How many versions of a tool are kept for rollback; 1 keeps only the current one. */
  @SerialName("channel_history") val channelHistory: Int = 3,
  /** The order of the tools in the list, per channel. */
  val ordering: Map<String, List<ApplicationIdAndChannel>> = emptyMap(),
  @SerialName("install_location") val installLocation: String? = null,
  val projects: ProjectsSettings = ProjectsSettings(),
) {
  @Serializable
  data class UiSettings(
    val language: UILanguage = UILanguage.EN,
    val theme: Theme = Theme.System,
    val hotkey: String = "",
    @SerialName("window_mode") val windowMode: Boolean = false,
  )

  /**
   * intelliJNotifications is nullable, so an unset value stays distinct from an explicit false.
   */
  @Serializable
  data class InternalSettings(
    val enabled: Boolean = false,
    @SerialName("graphics_api") val graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("use_staging") val useStaging: Boolean = false,
    @SerialName("show_installed_build") val showInstalledBuild: Boolean = false,
    @SerialName("show_manually_installed_build") val showManuallyInstalledBuild: Boolean = false,
    @SerialName("intellij_notifications") val intelliJNotifications: Boolean? = null,
    @SerialName("reuse_window_timeout_millis") val reuseWindowTimeoutMillis: Long = 5000,
    @SerialName("allow_kitchen_sink") val allowKitchenSink: Boolean = false,
  )

  /**
   * Here installAutomatically defaults to true, while a channel's own ChannelSettings flag
   * defaults to false.
   */
  @Serializable
  data class UpdateSettings(
    @SerialName("install_automatically") val installAutomatically: Boolean = true,
    val filter: UpdateFilterSettings = UpdateFilterSettings(),
  )

  @Serializable
  data class UpdateFilterSettings(val quality: ApplicationQuality = ApplicationQuality.default)

  @Serializable
  data class StatisticsSettings(val enabled: Boolean = false)

  /** The password is kept in the keychain, not here. */
  @Serializable
  data class ProxySettings(
    val enabled: Boolean = false,
    val type: ProxyType = ProxyType.DISABLED,
    @SerialName("configuration_url") val configurationUrl: String = "",
    val host: String = "",
    val port: Int = 0,
    val auth: ProxyAuth = ProxyAuth(),
  )

  @Serializable
  data class ProxyAuth(val username: String = "")

  @Serializable
  data class ShellScriptsSettings(val enabled: Boolean = true, val location: String? = null)

  /**
   * Keyed by project path: hidden holds when each path was hidden, and defaultOpenItems holds
   * which tool channel opens it.
   */
  @Serializable
  data class ProjectsSettings(
    val favorites: Set<String> = emptySet(),
    val hidden: Map<String, @Serializable(with = InstantSerializer::class) Instant> = emptyMap(),
    @SerialName("default_open_items") val defaultOpenItems: Map<String, ApplicationIdAndChannel> = emptyMap(),
  )

  val favoriteProjects: Set<String> get() = projects.favorites

  /** Project path to when it was hidden. */
  val hiddenProjects: Map<String, Instant> get() = projects.hidden

  /**
   * Hiding adds the path or re-stamps it with Instant.now(), so hiding "/a" twice keeps one entry
   * with the later time. Unhiding a path that is not hidden leaves the map unchanged.
   */
  fun markProjectHidden(path: String, hidden: Boolean) = copy(projects = projects.copy(
    hidden = if (hidden) projects.hidden + (path to Instant.now()) else projects.hidden - path))

  /**
   * These are set operations, so adding an existing favorite or removing a non-favorite changes
   * nothing.
   */
  fun markProjectFavorite(path: String, favorite: Boolean) = copy(projects = projects.copy(
    favorites = if (favorite) projects.favorites + path else projects.favorites - path))

  /**
   * Overwrites any earlier item stored for the same path.
   */
  fun setProjectDefaultOpenItem(path: String, item: ApplicationIdAndChannel) =
    copy(projects = projects.copy(defaultOpenItems = projects.defaultOpenItems + (path to item)))

  /**
   * An unknown path gives ApplicationIdAndChannel.empty, so callers test isEmpty() rather than
   * null.
   */
  fun getDefaultOpenItem(path: String): ApplicationIdAndChannel =
    projects.defaultOpenItems[path] ?: ApplicationIdAndChannel.empty
}
