/*
 * Builds OkHttp clients from one base client that adds a User-Agent, the certificate manager's TLS
 * trust and proxy authentication. Each session gets a client for the current proxy settings, and
 * the last client is reused while those settings stay equal. Proxy credentials come from the
 * settings and the stored password. They are supplied through OkHttp's authenticator for HTTP
 * proxies and through the JVM-wide default Authenticator for SOCKS.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.tinylog.kotlin.Logger

/**
 * HTTP through OkHttp with the app's User-Agent, the trust of [CertificateManagerImpl] and the
 * proxy of the settings. A proxy that asks for credentials it was not given, or refuses the ones
 * it got, is reported with [UIEvent.ProxyCredentialsRequired].
 */
class DownloadManagerImpl(
  private val selfSettingsManager: SettingsManagerImpl,
  certificateManager: CertificateManagerImpl,
  private val uiGlobalState: UIGlobalState,
) : DownloadManager {
  private val baseClient = OkHttpClient.Builder()
    .sslSocketFactory(certificateManager.sslContext.socketFactory, certificateManager.trustManager)
    .addInterceptor { chain ->
      val request = chain.request()
      // A User-Agent the caller set is kept.
      chain.proceed(
        if (request.header("User-Agent") == null) request.newBuilder().header("User-Agent", Build.userAgent).build()
        else request
      )
    }
    .proxyAuthenticator(::authenticateProxy)
    .build()

  @Volatile
  private var clientForProxy: Pair<SelfSettings.ProxySettings, OkHttpClient>? = null

  init {
    // The JDK asks here for SOCKS proxy credentials.
    Authenticator.setDefault(object : Authenticator() {
      override fun getPasswordAuthentication(): PasswordAuthentication? {
        // Other protocols get null, leaving HTTP proxy credentials to authenticateProxy.
        if (requestingProtocol?.startsWith("SOCKS") != true) return null
        val (username, password) = credentials() ?: return null
        return PasswordAuthentication(username, password.toCharArray())
      }
    })
  }

  override fun createSession() = DownloadSession(client())

  override fun getDownloadDirectory(): File =
    (StandardPaths.getAppLocalDataLocationFile() / "download").apply { mkdirs() }

  override fun getFileDownloader() = createSession()

  private fun client(): OkHttpClient {
    val proxy = selfSettingsManager.settings.value.proxy
    // Only the last settings and client are cached; changing the proxy builds a fresh client from
    // baseClient, which shares its pools.
    clientForProxy?.let { (settings, client) -> if (settings == proxy) return client }
    val builder = baseClient.newBuilder()
    when {
      // The enabled switch is off or the type is DISABLED: direct connections.
      !proxy.enabled || proxy.type == ProxyType.DISABLED -> builder.proxy(Proxy.NO_PROXY)
      proxy.type == ProxyType.SYSTEM -> builder.proxySelector(ProxySelector.getDefault())
      proxy.type == ProxyType.AUTOMATIC -> {
        Logger.warn(
          "Proxy auto-configuration scripts cannot be run here; " +
            "the system proxy settings are used instead of ${proxy.configurationUrl}"
        )
        builder.proxySelector(ProxySelector.getDefault())
      }
      else -> builder.proxy(Proxy(
        if (proxy.type == ProxyType.HTTP) Proxy.Type.HTTP else Proxy.Type.SOCKS,
        InetSocketAddress.createUnresolved(proxy.host, proxy.port),
      ))
    }
    return builder.build().also { clientForProxy = proxy to it }
  }

  private fun credentials(): Pair<String, String>? {
    val username = selfSettingsManager.settings.value.proxy.auth.username
    val password = selfSettingsManager.getProxyPassword()
    // An empty username or no stored password means no credentials at all.
    return if (username.isEmpty() || password == null) null else username to password
  }

  /** OkHttp calls this before opening a tunnel (a made-up "OkHttp-Preemptive" challenge) and on each 407. */
  private fun authenticateProxy(route: Route?, response: Response): Request? {
    val credentials = credentials()
    // Credentials go out once: a request already carrying Proxy-Authorization means they were
    // refused, so the user is told instead.
    if (credentials != null && response.request.header("Proxy-Authorization") == null) {
      return response.request.newBuilder()
        .header("Proxy-Authorization", Credentials.basic(credentials.first, credentials.second))
        .build()
    }
    // A preemptive challenge without credentials is not reported, but a real 407 is. Returning
    // null makes OkHttp stop retrying.
    if (response.header("Proxy-Authenticate") != "OkHttp-Preemptive") {
      val address = route?.proxy?.address() as? InetSocketAddress
      // The address is empty when the proxy's address is not an InetSocketAddress.
      uiGlobalState.post(UIEvent.ProxyCredentialsRequired(address?.let { "${it.hostString}:${it.port}" } ?: ""))
    }
    return null
  }
}
