package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * What a download needs: where to fetch it, how large it is, how to verify it, and any
 * credentials.
 */
interface DownloadableItem {
  val checksums: List<RemoteChecksum>
  val downloadUrl: String
  val downloadSize: Long
  val auth: Authenticator?
}

// alg is a java.security.MessageDigest name such as "SHA-256"; value is lower-case hex.
@Serializable
data class RemoteChecksum(val alg: String = "", val value: String = "")

// type says how token is sent: "bearer" as an Authorization header, others by the downloader that knows them.
@Serializable
data class Authenticator(val type: String = "bearer", val token: String = "")

// os and requirements are also read raw from the feed to drop packages for other machines;
// command is the launcher path inside the unpacked root; type is the archive kind ("tar.gz", "zip").
@Serializable
data class ApplicationPackage(
  val os: String = "",
  val type: String = "",
  val url: String = "",
  val size: Long = 0,
  val checksums: List<RemoteChecksum> = emptyList(),
  val auth: Authenticator? = null,
  val requirements: JsonObject? = null,
  val command: String = "",
  @SerialName("os_links_postfixes") val osLinksPostfixes: JsonObject? = null
) {
  /**
   * A package with the defaults (no URL, size 0) is invalid, as is any package without a URL or a
   * positive size.
   */
  fun isValid(): Boolean = url.isNotEmpty() && size > 0
}

// A patch turns the installed build fromBuild of tool id into toBuild.
@Serializable
data class RemotePatchItem(
  val id: String = "",
  @SerialName("from_build") val fromBuild: String = "",
  @SerialName("to_build") val toBuild: String = "",
  @SerialName("package") val `package`: ApplicationPackage = ApplicationPackage()
)
