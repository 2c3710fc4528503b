package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DownloadManagerImplTest {
  private val dataDir: File = Files.createTempDirectory("downloads").toFile()
  private val uiGlobalState = UIGlobalState()
  private val certificates: CertificateManagerImpl
  private val downloads: DownloadManagerImpl

  init {
    val shellScripts = unusedShellScripts
    val settings = SettingsManagerImpl(dataDir / ".settings.json", StorageManagerImpl(dataDir / ".storage.json", false),
      KeychainImpl(selectBackend(dataDir, null)), shellScripts)
    certificates = CertificateManagerImpl(settings, uiGlobalState, dataDir / "certificates.p12")
    downloads = DownloadManagerImpl(settings, certificates, uiGlobalState)
  }

  @AfterTest
  fun cleanUp() {
    dataDir.deleteRecursively()
  }

  /**
   * Answers every path with 200, but sends the body only when User-Agent equals Build.userAgent;
   * any other request gets an empty body, so receiving the body also proves the header was sent.
   * Starts the server and returns it.
   */
  private fun <S : HttpServer> S.serving(body: ByteArray) = apply {
    createContext("/") { exchange ->
      val answer = if (exchange.requestHeaders.getFirst("User-Agent") == Build.userAgent) body else byteArrayOf()
      exchange.sendResponseHeaders(200, answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    start()
  }

  @Test
  fun `a GET returns the body, and a body over the limit fails`() = runBlocking<Unit> {
    // it.toByte() wraps, so the bytes run 0..255 over and over and a reordered or cut body fails
    // the content check.
    val body = ByteArray(100_000) { it.toByte() }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).serving(body)
    try {
      val url = "http://127.0.0.1:${server.address.port}/feed"
      // The limit of 1,000,000 bytes is above the 100,000-byte body.
      val (result, bytes) = downloads.createSession().getAsync(url, 1_000_000)
      assertEquals(DownloadResult.Downloaded, result)
      assertContentEquals(body, bytes)
      // A limit of 99,999 is one byte short of the body, so the same download fails.
      assertIs<DownloadResult.Failed>(downloads.createSession().getAsync(url, 99_999).first)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `a self-signed server raises the certificate prompt, also for a listener that starts later, and is trusted once accepted`() = runBlocking<Unit> {
    val keyStoreFile = dataDir / "server.p12"
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
      "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", keyStoreFile.path, "-storepass", "secret")
      .inheritIO().start()
    assertEquals(0, process.waitFor())
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
      init(
        KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, "secret".toCharArray()) } },
        "secret".toCharArray()
      )
    }
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Null trust managers and a null random source leave those to the SSLContext defaults; only
      // the server's key is configured.
      httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    }.serving("secure".toByteArray())
    try {
      val url = "https://127.0.0.1:${server.address.port}/"
      // The certificate is not trusted yet, so the first GET reports NotConnected.
      assertIs<DownloadResult.NotConnected>(downloads.createSession().getAsync(url, -1).first)
      // At start the feed is read before the window listens for the prompt.
      val request = withTimeout(5_000) {
        // The collector subscribes only after the failed GET, so the prompt has to reach a
        // listener that arrives late; the wait is bounded at 5 s.
        uiGlobalState.events.filterIsInstance<UIEvent.UntrustedCertificatePrompt>().first()
      }.request
      assertEquals("CN=127.0.0.1", request.subject)

      // Accepting the request's id with true lets a new session complete the TLS download.
      certificates.acceptCertificate(request.id, true)
      val (result, bytes) = downloads.createSession().getAsync(url, -1)
      assertEquals(DownloadResult.Downloaded, result)
      assertEquals("secure", bytes.decodeToString())
    } finally {
      server.stop(0)
    }
  }
}
