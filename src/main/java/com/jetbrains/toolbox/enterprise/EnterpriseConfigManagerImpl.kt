package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger

/** Overrides where an administrator puts the machine config to propose. */
const val MACHINE_CONFIG_PROPERTY = "toolbox.enterprise.machineConfig"

/**
 * The accepted config is kept in [acceptedFile]; its trust store is trusted by [certificateManager] while it is in
 * force. [machineConfigFile] is the config an administrator put on this machine.
 */
class EnterpriseConfigManagerImpl(
  private val certificateManager: CertificateManagerImpl,
  private val acceptedFile: File = StandardPaths.getAppLocalDataLocationFile() / "enterprise" / "machine-config.json",
  private val machineConfigFile: File =
    File(System.getProperty(MACHINE_CONFIG_PROPERTY) ?: "/etc/jetbrains/machine-config.json"),
) : EnterpriseConfigManager, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
  /**
   * Read once at construction; the stored config's certificates are trusted before any reader sees
   * it. An unreadable file gives null.
   */
  override val solidConfig = MutableStateFlow(
    read(acceptedFile)?.also { certificateManager.trustEnterpriseCertificates(it.httpsTrustStore) }
  )

  /**
   * Null while no config is in force, even if a file exists but failed to parse.
   */
  override val configPath: Path? get() = acceptedFile.toPath().takeIf { solidConfig.value != null }

  /** The configuration put on this machine for the user to accept, if any. */
  fun machineConfig() = read(machineConfigFile)

  /** The configuration the server at [serverUrl] hands out. */
  suspend fun fetchMachineConfig(serverUrl: String): TbeMachineConfig {
    // A fresh client built on certificateManager's SSL context and trust manager rather than the
    // default ones.
    val client = OkHttpClient.Builder()
      .sslSocketFactory(certificateManager.sslContext.socketFactory, certificateManager.trustManager)
      .build()
    val request = Request.Builder()
      .url(serverUrl.trimEnd('/') + "/api/machine-config")
      .header("User-Agent", Build.userAgent)
      .build()
    return client.newCall(request).await().use {
      // A non-2xx status ends here with an error; the body is not parsed.
      if (!it.isSuccessful) errorResult("No machine config from $serverUrl: HTTP ${it.code}")
      // The blocking body read runs on the IO dispatcher.
      parseMachineConfig(withContext(Dispatchers.IO) { it.body!!.string() })
    }
  }

  /**
   * Order: file written, certificates trusted, then the flow set last, so a reader of solidConfig
   * or configPath sees a config already stored and trusted.
   */
  override fun accept(config: TbeMachineConfig) {
    acceptedFile.parentFile.mkdirs()
    acceptedFile.writeText(config.toJson())
    certificateManager.trustEnterpriseCertificates(config.httpsTrustStore)
    solidConfig.value = config
  }

  override fun trustForLogin(config: TbeMachineConfig?) =
    certificateManager.trustEnterpriseCertificates((config ?: solidConfig.value)?.httpsTrustStore.orEmpty())

  /**
   * A missing file gives null without a log; a read or parse failure is logged and also gives
   * null.
   */
  private fun read(file: File): TbeMachineConfig? = try {
    if (file.isFile) parseMachineConfig(file.readText()) else null
  }
  catch (e: Exception) {
    Logger.warn(e, "Failed to read the enterprise config $file")
    null
  }
}
