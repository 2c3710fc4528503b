/*
 * Models one application entry from a remote feed, decoded with kotlinx.serialization so that
 * snake_case JSON keys map onto Kotlin properties. Derived getters build display strings, install
 * and uninstall step lists, and dates parsed from raw strings. The download-related members of
 * DownloadableItem are all read from the nested package object. The companion holds comparators
 * that sort items by quality, major version and build.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Only id, name, version, build and package lack defaults, so only those keys must appear in the
 * JSON; any other key may be omitted.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") val applicationType: String,
  val name: String,
  private val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  val description: String = "",
  @SerialName("description_i18n") val descriptionTranslated: Map<String, String> = emptyMap(),
  @SerialName("order_value") val orderValue: Int = 0,
  val expires: String = "",
  val released: String = "",
  private val launched: String = "",
  @SerialName("icon_url") val iconUrl: String = "",
  @SerialName("home_url") val homeUrl: String = "",
  @SerialName("home_url_i18n") val homeUrlTranslated: Map<String, String> = emptyMap(),
  val version: String,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
  val build: String,
  val quality: ApplicationQuality = ApplicationQuality.default,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages") private val languages: List<SupportedLanguage> = emptyList(),
  val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  @SerialName("package") val `package`: ApplicationPackage,
  @SerialName("post_install") private val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall") private val beforeUninstall: AdditionalInstallAction? = null,
  val uninstall: UninstallOptions? = null,
  val activation: Activation? = null,
  @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
  val resharper: ReSharperData? = null,
  @SerialName("product_overview") val productOverview: ProductOverview? = null
) : DownloadableItem {

  // Set once at construction, unlike the getters below. For example, version "2.1" with build
  // "211.7" gives "2.1 (211.7)".
  val versionAndBuild: String = "$version ($build)"

  val supersededTypes: List<String> get() = supersedes.map { it.id }

  val presentableFullName: String get() = name

  val presentableDescription: String get() = description

  // An empty version yields the bare name, so no trailing space is added.
  val presentableFullNameAndVersion: String get() = if (version.isEmpty()) name else "$name $version"

  val presentableFullNameAndVersionAndBuild: String
    get() = "$name $version build $build"

  // A missing action maps to an empty list, so callers can loop over the steps without a null
  // check.
  val postInstallSteps: List<AdditionalInstallStep>
    get() = afterInstall?.steps ?: emptyList()
  val beforeUninstallSteps: List<AdditionalInstallStep>
    get() = beforeUninstall?.steps ?: emptyList()

  fun qualityOrder(): Int = quality.order
  fun versionOrder(): Int = majorVersion.order

  // Parses an ISO date-time and reads it at the machine's current UTC offset. Any parse failure,
  // such as a date with no time part, gives null.
  val expirationDate: Instant?
    get() = try {
      LocalDateTime
        .from(DateTimeFormatter.ISO_DATE_TIME.parse(expires))
        .toInstant(OffsetDateTime.now().offset)
    }
    catch (_: Throwable) {
      null
    }

  val launchDate: Instant?
    get() = try {
      // An empty launch string returns null without parsing; an exception from the parser also
      // becomes null.
      if (launched.isEmpty()) null else FreshnessPeriod.parseFreshnessDate(launched)
    }
    catch (_: Throwable) {
      null
    }

  fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this) as JsonObject

  // Each DownloadableItem member simply reads the matching field of the package.
  override val checksums: List<RemoteChecksum>
    get() = `package`.checksums
  override val downloadUrl: String
    get() = `package`.url
  override val downloadSize: Long
    get() = `package`.size
  override val auth: Authenticator?
    get() = `package`.auth

  fun isValid(): Boolean {
    // An item is valid only when the type and the version are non-empty and the package passes its
    // own check.
    val result = applicationType != "" && version != "" && `package`.isValid()

    if (!result) {
      // Logs the package check result so the cause of the failure shows in the log.
      Logger.error("Feed Item is INVALID: $applicationType $version ${`package`.isValid()}")
    }
    return result
  }

  /**
   * @param item another item to compare
   * @return whether the other [RemoteFeedItem] has the same application type and build as this
   */
  fun isEqualByID(item: RemoteFeedItem) = applicationType == item.applicationType && build == item.build


  override fun toString(): String {
    return "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
  }

  companion object {

    /**
     * Sorts higher major versions first and, within the same major version, higher builds first,
     * relying on the natural orders of Version and ApplicationMajorVersion.
     */
    val compareByVersion = Comparator<RemoteFeedItem> { a, b ->
      val ao = a.majorVersion
      val bo = b.majorVersion
      if (ao == bo) {
        Version(b.build).compareTo(Version(a.build))
      }
      else {
        bo.compareTo(ao)
      }
    }

    /**
     * Places higher quality order values first, comparing quality before any version.
     */
    val compareByQualityAndVersion = Comparator<RemoteFeedItem> { a, b ->
      val aq = a.qualityOrder()
      val bq = b.qualityOrder()
      if (aq == bq) {
        // Passing the arguments swapped inverts compareByVersion, so among items of equal quality
        // a lower build sorts first.
        compareByVersion.compare(b, a)
      }
      else {
        bq.compareTo(aq)
      }
    }

    /**
     * Has the same body as compareByVersion; the name is never compared.
     */
    val compareByNameAndVersion = Comparator<RemoteFeedItem> { a, b ->
      val ao = a.majorVersion
      val bo = b.majorVersion
      if (ao == bo) {
        Version(b.build).compareTo(Version(a.build))
      }
      else {
        bo.compareTo(ao)
      }
    }
  }
}
