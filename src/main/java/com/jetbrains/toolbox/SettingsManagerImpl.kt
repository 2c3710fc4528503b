/*
 * Loads the settings from the JSON file into a state flow when the object is built. A collector on
 * a background scope writes every new distinct value back to the file and switches the UI language
 * when the language changed. Each proxy setter rewrites one field through updateProxy. The proxy
 * password lives in the keychain under the proxy service, keyed by the current username.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.setupLanguage
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads [settingsFile] at once and writes it back on every change; a language change switches the
 * UI language. The proxy password goes to the keychain, not to the file.
 */
class SettingsManagerImpl(
  private val settingsFile: File,
  @Suppress("UNUSED_PARAMETER") storageManager: StorageManager,
  private val keychain: KeychainImpl,
  @Suppress("UNUSED_PARAMETER") osShellScriptsManager: OsShellScriptsManager,
) : SettingsManager, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {

  override val settings = MutableStateFlow(readJsonFile(settingsFile, SelfSettings.serializer(), SelfSettings()))

  init {
    // previous starts at the loaded value, so the first collected value equals it and causes no
    // write.
    var previous = settings.value
    launch {
      settings.collect { current ->
        if (current == previous) return@collect
        // Languages are compared before previous is replaced, so setupLanguage runs only on an
        // actual change.
        if (current.ui.language != previous.ui.language) setupLanguage(current.ui.language)
        previous = current
        // The write runs on the IO dispatcher; a state flow is conflated, so fast changes may skip
        // intermediate values and only the latest is written.
        withContext(Dispatchers.IO) { writeJsonFile(settingsFile, SelfSettings.serializer(), current) }
      }
    }
  }

  /**
   * update may rerun the lambda when there are concurrent changes, so change must have no side
   * effects.
   */
  private fun updateProxy(change: (SelfSettings.ProxySettings) -> SelfSettings.ProxySettings) =
    settings.update { it.copy(proxy = change(it.proxy)) }

  override fun setProxy(proxy: SelfSettings.ProxySettings) = updateProxy { proxy }
  override fun setProxyType(type: ProxyType) = updateProxy { it.copy(type = type) }
  override fun setProxyConfigurationUrl(url: String) = updateProxy { it.copy(configurationUrl = url) }
  override fun setProxyHost(host: String) = updateProxy { it.copy(host = host) }
  override fun setProxyPort(port: Int) = updateProxy { it.copy(port = port) }

  /** The password stays with the user it was given for. */
  override fun setProxyUsername(username: String) {
    val oldUsername = settings.value.proxy.auth.username
    if (username == oldUsername) return
    // The order matters: the password is read under the old username, that entry is cleared, the
    // username changes, and then the password is stored again under the new name.
    val password = getProxyPassword()
    keychain.setPassword(PROXY_SERVICE, oldUsername, null)
    updateProxy { it.copy(auth = it.auth.copy(username = username)) }
    if (password != null) setProxyPassword(password)
  }

  /**
   * An empty password is handed to the keychain as null.
   */
  override fun setProxyPassword(password: String) =
    keychain.setPassword(PROXY_SERVICE, settings.value.proxy.auth.username, password.ifEmpty { null })

  fun getProxyPassword(): String? = keychain.getPassword(PROXY_SERVICE, settings.value.proxy.auth.username)

  private companion object {
    const val PROXY_SERVICE = "proxy"
  }
}
