/*
 * Tests account handling on top of ToolboxServices in a temporary folder, with a StandInServer
 * serving account routes and an OS integration that records opened URLs. The first test signs in
 * by fetching the recorded URL and passing its redirect to the manager. It then checks the login
 * event, the accounts file, a restart that reads the file back, and logout. The second test checks
 * the Space instance verifier against the server, against a server without those routes, and
 * through an intercepted https client.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.notUsed
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ToolboxServices
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.ACCOUNT_URL_PROPERTY
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standinserver.ACCOUNT_PATH
import standinserver.StandInServer
import standinserver.addAccountRoutes

/**
 * Hands the shared services a new temporary folder with no install location.
 */
class AccountsTest : ToolboxServices(Files.createTempDirectory("accounts").toFile(), installs = false) {
  /**
   * Started as a field, so each test instance gets its own server, which cleanUp stops.
   */
  private val server = StandInServer(0).apply { addAccountRoutes() }.start()
  private val opened = mutableListOf<String>()
  /**
   * Replaces the open property before any lazy service reads it; only openUrl works, and other
   * calls fail through notUsed.
   */
  override val osIntegration = object : OSIntegrationManager by notUsed() {
    override fun openUrl(url: String) {
      opened += url
    }
  }


  /**
   * Each call builds a new manager over the same accounts file and keychain, so a second call
   * models a restart. The provider list holds space first, then jba.
   */
  private fun accountManager(): AccountManagerImpl {
    val clients = ClientProvider(TimeProvider(), SecurityCodeProvider())
    val notifications = LoggingNotifications()
    val statistics = notUsed<StatisticsManager>()
    val jba = JetBrainsAccountProviderImpl(
      settings,
      IntellijPreferenceManager(),
      notifications,
      statistics,
      clients,
      keychain,
      downloads,
      osIntegration,
      ProgressManager(),
      TimeProvider()
    )
    val space = SpaceAccountProviderImpl(
      clients,
      keychain,
      downloads,
      osIntegration,
      statistics,
      notifications,
      TimeProvider(),
      SpaceDetailsProvider
    )
    return AccountManagerImpl(
      dir / "accounts.json",
      WindowsKeychainFixer(storage, keychain),
      BackgroundTaskScheduler(downloads),
      listOf(space, jba),
      statistics
    )
  }

  /**
   * Polls every 20 ms until the presence of text in the file matches expected, and fails after 5
   * s. A missing file counts as not containing the text.
   */
  private suspend fun accountsFileHas(text: String, expected: Boolean) = withTimeout(5000) {
    while ((dir / "accounts.json").let { it.exists() && text in it.readText() } != expected) delay(20)
  }

  @AfterTest
  fun cleanUp() {
    server.stop()
    dir.deleteRecursively()
  }

  @Test
  fun `a sign-in through the callback is kept across a restart, and sign-out removes it`() = runBlocking<Unit> {
    // Set before the manager is built, so the account provider talks to this server.
    System.setProperty(ACCOUNT_URL_PROPERTY, server.baseUrl + ACCOUNT_PATH)
    val manager = accountManager()
    // Subscribing undispatched before initiateLogin makes sure the login event cannot be missed.
    val loggedIn = async(start = CoroutineStart.UNDISPATCHED) { manager.jba.authEvent.first() }
    manager.jba.initiateLogin()
    val authorize = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI(opened.single())).build(),
      HttpResponse.BodyHandlers.discarding()
    )
    // The server answers the sign-in URL with a redirect, and the default client does not follow
    // it, so the callback URL stays in Location.
    assertEquals(302, authorize.statusCode())
    assertTrue(manager.handle(URI(authorize.headers().firstValue("Location").get())))

    // The identity that the server's account routes report for the signed-in user.
    val account = JetBrainsAccount("standin-user", "user@example.com", "Stand-in User")
    assertEquals(
      AuthEvent.LoggedIn(manager.jba, account, LoginConfig(manual = false)),
      withTimeout(5000) { loggedIn.await() }
    )
    assertEquals(listOf(account), manager.jba.accounts.value)
    // Waits until the account is written, so the restarted manager below reads it from the file.
    accountsFileHas(account.email, true)

    val restarted = accountManager()
    assertEquals(listOf(account), restarted.jba.accounts.value)
    // Subscribed before logout for the same reason as the login event above.
    val loggedOut = async(start = CoroutineStart.UNDISPATCHED) { restarted.jba.authEvent.first() }
    restarted.jba.logout(account.id)
    assertIs<AuthEvent.LoggedOut>(withTimeout(5000) { loggedOut.await() })
    assertEquals(emptyList(), restarted.jba.accounts.value)
    accountsFileHas(account.email, false)
    // A third manager built after logout shows that the removal was persisted.
    assertEquals(emptyList(), accountManager().jba.accounts.value)
  }

  @Test
  fun `the Space verifier accepts the stand-in, refuses a server that is no Space instance, keeps an https port`() = runBlocking<Unit> {
    val verifier = SpaceInstanceVerifier(downloads)
    // verify drops the path and returns only the base URL.
    assertEquals(server.baseUrl, verifier.verify(server.baseUrl + "/some/path"))
    val other = StandInServer(0).start()
    try {
      assertEquals(
        "This is not a valid Space instance",
        assertFailsWith<InvalidUrlException> { verifier.verify(other.baseUrl) }.message
      )
    }
    finally {
      other.stop()
    }
    // Records each requested URL and answers every request with an empty 200, so no real network
    // is used.
    val asked = mutableListOf<String>()
    val client = OkHttpClient.Builder().addInterceptor { chain ->
      asked += chain.request().url.toString()
      Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body("".toResponseBody()).build()
    }.build()
    // Only createSession is replaced; every other call goes to the shared download manager.
    val https = SpaceInstanceVerifier(object : DownloadManager by downloads {
      override fun createSession() = DownloadSession(client)
    })
    // The scheme, host and explicit port are kept in the result, and the health check is requested
    // once, under that same base.
    assertEquals("https://space.example.com:8443", https.verify("https://space.example.com:8443/p"))
    assertEquals(listOf("https://space.example.com:8443/healthcheck"), asked)
  }
}
