package com.jetbrains.toolbox.datamodel

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupersededApplication(val id: String = "")

@Serializable
data class Vendor(val name: String = "")

@Serializable
data class SupportedLanguage(val code: String = "")

@Serializable
data class RemoteFeedItemLicensing(val type: String = "")

@Serializable
data class ReSharperData(@SerialName("product_code") val productCode: String = "")

// A higher order is a newer major version; MAX stands for an item whose feed names none.
@Serializable
data class ApplicationMajorVersion(
  val name: String = "",
  @SerialName("order_value") val order: Int = 0
) : Comparable<ApplicationMajorVersion> {
  /**
   * Only order is compared, so two versions with different names and the same order compare as 0
   * even though equals differs.
   */
  override fun compareTo(other: ApplicationMajorVersion) = order.compareTo(other.order)

  companion object {
    // Sorts above every version the feed can name.
    val MAX = ApplicationMajorVersion(order = Int.MAX_VALUE)
  }
}

@Serializable
data class WhatsNew(val html: String = "")

// id and version tell which agreement was accepted, so a new version asks again.
@Serializable
data class LicenseAgreement(
  val id: String = "",
  val version: String = "",
  @SerialName("full_html") val fullHtml: String = ""
)

@Serializable
data class AdditionalInstallAction(val steps: List<AdditionalInstallStep> = emptyList())

@Serializable
data class AdditionalInstallStep(val commands: List<Command> = emptyList()) {
  // executable is relative to the installed tool's root unless absolute.
  @Serializable
  data class Command(val executable: String = "", val args: List<String> = emptyList())
}

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback? = null)

@Serializable
data class UninstallFeedback(val url: String = "")

// dominates lists the application types whose projects this tool takes over.
@Serializable
data class Activation(val dominates: List<String> = emptyList())

/**
 * This file name is used when the feed names none.
 */
@Serializable
data class IntelliJConfiguration(
  @SerialName("recent_projects_filename") val recentProjectsFilename: String = "recentProjects.xml"
)

// dataDirectoryName names the IDE's folders under the XDG config and data homes, e.g. "IntelliJIdea2024.1".
@Serializable
data class IntelliJPlatformData(
  @SerialName("product_code") val productCode: String? = null,
  @SerialName("data_directory_name") val dataDirectoryName: String = "",
  @SerialName("vmoptions_content") val vmoptionsContent: String? = null,
  @SerialName("startup_wm_class") val startupWMClass: String? = null,
  val configurations: List<IntelliJConfiguration> = emptyList()
) {
  // An empty path when the feed names no data directory, which callers reject.
  val defaultPluginsDirectory: File
    get() = if (dataDirectoryName.isBlank()) File("") else {
      // A blank XDG_DATA_HOME counts as unset, as the XDG base directory spec requires, and the
      // default becomes ~/.local/share.
      val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
        ?: "${System.getProperty("user.home")}/.local/share"
      // For example, this gives "~/.local/share/JetBrains/IntelliJIdea2024.1".
      File(dataHome, "JetBrains/$dataDirectoryName")
    }
}
