package com.jetbrains.toolbox

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS trust: the JDK's trust store, plus server certificates the user accepted, kept in
 * [storeFile]. A certificate trusted by neither fails the connection and is put to the user once
 * per run with [UIEvent.UntrustedCertificatePrompt]; [acceptCertificate] records the answer.
 */
class CertificateManagerImpl(
  @Suppress("UNUSED_PARAMETER") selfSettingsManager: SettingsManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val storeFile: File = StandardPaths.getAppLocalDataLocationFile() / "certificates.p12",
) {
  /**
   * Holds the certificates the user accepted, keyed by fingerprint alias. The store is new and
   * empty until the file exists. Every access locks on it.
   */
  private val accepted = KeyStore.getInstance("PKCS12").apply {
    if (storeFile.isFile) storeFile.inputStream().use { load(it, STORE_PASSWORD) } else load(null, null)
  }
  /**
   * Certificates waiting for an answer, by fingerprint. An entry is removed only by
   * acceptCertificate.
   */
  private val asked = ConcurrentHashMap<String, X509Certificate>()
  /**
   * Fingerprints the user rejected this run. They are never asked about again and keep failing.
   */
  private val rejected = ConcurrentHashMap.newKeySet<String>()

  val trustManager: X509TrustManager = object : X509TrustManager {
    private val jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
      jdk.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      try {
        jdk.checkServerTrusted(chain, authType)
      } catch (e: CertificateException) {
        // Checks run in order: the JDK store, then enterprise certificates, then user-accepted
        // ones. The user is asked only when all of them fail.
        if (enterpriseTrust?.let { runCatching { it.checkServerTrusted(chain, authType) }.isSuccess } == true) return
        // Only the leaf certificate is judged and stored, never the rest of the chain.
        val certificate = chain.first()
        val id = fingerprint(certificate)
        if (synchronized(accepted) { accepted.containsAlias(id) }) return
        // putIfAbsent ensures that many failing handshakes for one certificate post a single
        // prompt while it is unanswered.
        if (id !in rejected && asked.putIfAbsent(id, certificate) == null) {
          uiGlobalState.post(UIEvent.UntrustedCertificatePrompt(CertificateTrustRequest(
            id, certificate.subjectX500Principal.name, certificate.issuerX500Principal.name,
            certificate.notAfter.toInstant().toString(), id,
          )))
        }
        // The handshake still fails after the prompt. Accepting the certificate only helps later
        // connections.
        throw e
      }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = jdk.acceptedIssuers
  }

  /**
   * Volatile because trustEnterpriseCertificates replaces it while handshakes read it.
   */
  @Volatile
  private var enterpriseTrust: X509TrustManager? = null

  /** Trusts chains that end in one of [certificates] too, in place of the ones given before. */
  fun trustEnterpriseCertificates(certificates: Collection<Certificate>) {
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    certificates.forEachIndexed { i, certificate -> store.setCertificateEntry("enterprise-$i", certificate) }
    // An empty collection clears enterprise trust instead of installing a manager with no
    // certificates.
    enterpriseTrust = if (certificates.isEmpty()) null
    else TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
      .trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  val sslContext: SSLContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }

  /**
   * The answer to a prompt: an accepted certificate is trusted from now on, a rejected one is not asked about again.
   */
  fun acceptCertificate(id: String, accept: Boolean) {
    // An id that was never asked about, or was already answered, is ignored.
    val certificate = asked.remove(id) ?: return
    if (!accept) {
      rejected += id
      return
    }
    // The whole store file is rewritten on each accept, under the same lock the trust check uses.
    synchronized(accepted) {
      accepted.setCertificateEntry(id, certificate)
      storeFile.parentFile.mkdirs()
      storeFile.outputStream().use { accepted.store(it, STORE_PASSWORD) }
    }
  }

  /**
   * Returns the uppercase hex SHA-256 of the DER encoding as 32 colon-joined pairs, e.g.
   * "3F:A0:…". It serves as both the alias and the prompt id.
   */
  private fun fingerprint(certificate: X509Certificate) =
    MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString(":") { "%02X".format(it) }

  private companion object {
    val STORE_PASSWORD = "toolbox".toCharArray()
  }
}
