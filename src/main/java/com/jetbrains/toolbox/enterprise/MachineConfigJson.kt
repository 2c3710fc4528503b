/*
 * Converts a TbeMachineConfig to and from JSON. The trust store is PEM text in JSON and X.509
 * certificate objects in memory.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.security.cert.CertificateFactory
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A machine config as a file or the server holds it; the trust store as PEM certificates. */
@Serializable
private class MachineConfigJson(
  val tbeServerUrl: String,
  val companyName: String = "",
  val companyLogoUrl: String = "",
  val httpsTrustStore: List<String> = emptyList(),
)

/**
 * Unknown keys are ignored, so extra fields in a config file do not stop it from loading.
 */
private val json = Json { ignoreUnknownKeys = true }

fun parseMachineConfig(text: String): TbeMachineConfig {
  // A missing tbeServerUrl throws; the other fields fall back to empty.
  val parsed = json.decodeFromString(MachineConfigJson.serializer(), text)
  // One string may hold several PEM blocks, and flatMap joins all of their certificates into one
  // list.
  val factory = CertificateFactory.getInstance("X.509")
  // Trailing slashes are trimmed so callers can append "/api/..." without producing a double
  // slash.
  return TbeMachineConfig(parsed.tbeServerUrl.trimEnd('/'), parsed.companyName, parsed.companyLogoUrl,
    parsed.httpsTrustStore.flatMap { factory.generateCertificates(it.byteInputStream()) })
}

fun TbeMachineConfig.toJson(): String {
  // Breaks the Base64 into 64-character lines separated by \n, as PEM expects.
  val pem = Base64.getMimeEncoder(64, "\n".toByteArray())
  // parseMachineConfig of this output yields the same certificates back.
  return json.encodeToString(
    MachineConfigJson.serializer(),
    MachineConfigJson(
      tbeServerUrl,
      companyName,
      companyLogoUrl,
      httpsTrustStore.map {
        "-----BEGIN CERTIFICATE-----\n${pem.encodeToString(it.encoded)}\n-----END CERTIFICATE-----\n"
      }
    )
  )
}
