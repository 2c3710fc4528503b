/*
 * Wires the real Space account provider and project source over a temporary folder and keychain.
 * Its OS integration records opened URLs instead of opening a browser. connect runs the connection
 * as the services page would, then fetches the recorded sign-in URL with a plain HTTP client. It
 * takes the Location header of the redirect and hands it to the provider as the login callback.
 * Callers use source after connect, and close cancels the scoped parts and deletes the folder.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.coroutines.cancel
import standinserver.StandInServer

/**
 * The real Space service, account provider and project source, connected by [connect] to the
 * stand-in's Space instance.
 */
class StandInSpace(private val server: StandInServer) : AutoCloseable {
  private val dir: File = Files.createTempDirectory("space").toFile()
  /**
   * Filled by openUrl; connect expects exactly one URL here, and single throws otherwise.
   */
  private val opened = mutableListOf<String>()
  private val keychain = KeychainImpl(selectBackend(dir, null))
  private val settings = SettingsManagerImpl(
    dir / ".settings.json",
    StorageManagerImpl(dir / ".storage.json", false),
    keychain,
    unusedShellScripts
  )
  /**
   * One UIGlobalState instance is shared by the certificate manager and the download manager.
   */
  private val downloads = UIGlobalState().let {
    DownloadManagerImpl(settings, CertificateManagerImpl(settings, it, dir / "certificates.p12"), it)
  }
  private val provider = SpaceAccountProviderImpl(ClientProvider(TimeProvider(), SecurityCodeProvider()), keychain,
    downloads, object : OSIntegrationManager by notUsed() {
      override fun openUrl(url: String) { opened += url }
    }, notUsed(), LoggingNotifications(), TimeProvider(), SpaceDetailsProvider)
  internal val source = SpaceProjectSource(downloads, provider, TimeProvider())

  /**
   * As the Services page connects an instance: the URL checked, the browser's sign-in page followed
   * back to the callback.
   */
  suspend fun connect() {
    // Connecting makes the provider open its sign-in URL, which lands in opened.
    SpaceServiceImpl(provider, SpaceInstanceVerifier(downloads)).connect(SpaceServiceConfig(server.baseUrl))
    // The default java.net.http client does not follow redirects, so the response keeps the
    // Location header that points at the callback.
    val authorize = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI(opened.single())).build(),
      HttpResponse.BodyHandlers.discarding()
    )
    // check throws IllegalStateException if the provider rejects the callback URI.
    check(provider.handleLoginCallback(URI(authorize.headers().firstValue("Location").get())))
  }

  override fun close() {
    // The source and provider are cancelled before the settings manager and before dir is deleted.
    source.cancel()
    provider.cancel()
    settings.cancel()
    dir.deleteRecursively()
  }
}
