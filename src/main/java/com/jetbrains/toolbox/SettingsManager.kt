/*
 * Holds the app's own settings as observable state and offers a setter for each proxy field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager {
  val settings: MutableStateFlow<SelfSettings>
  fun setProxy(proxy: SelfSettings.ProxySettings)
  fun setProxyType(type: ProxyType)
  fun setProxyConfigurationUrl(url: String)
  fun setProxyHost(host: String)
  fun setProxyPort(port: Int)
  fun setProxyUsername(username: String)
  fun setProxyPassword(password: String)
}
