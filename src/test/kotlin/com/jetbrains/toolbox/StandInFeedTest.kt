/*
 * Tests feed loading against StandInServer routes. The first test verifies a signed, compressed
 * feed, parses it and filters it to this OS's entries, then checks that a single changed byte
 * fails the signature check. The second test drives RemoteApplications through the bundled feed,
 * then the feed given by the URL property, then a missing feed. It checks that the failure is
 * reported through a progress while the last good items stay published.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.feed.LinkUpdater
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.tukaani.xz.XZInputStream
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes

class StandInFeedTest {
  /**
   * The application type and build of each entry the loader keeps; both tests expect the same set.
   */
  private val fitting = listOf(
    "demo-editor 100.1",
    "demo-editor 100.2",
    "demo-ide 200.1",
    "demo-ide 200.2",
    "fleet 300.1",
    "self-update 1.1.0"
  )

  @Test
  fun `a signed feed loads with the entries for this OS, and a changed byte is refused`() {
    val server = StandInServer(0)
    try {
      val feed = server.addFeedRoutes()
      val loader = ApplicationFeedJSONLoader(
        SignatureManager(),
        Capabilities(),
        LinkUpdater(noEnterpriseConfig, noAccounts)
      )

      // The raw feed is verified and decompressed directly to show that it also holds entries for
      // another OS. This means the later all-linux check proves filtering and not a feed that
      // lists only one OS.
      val served = SignatureManager().consumeAndVerify(feed.inputStream()) {
        Json.parseToJsonElement(XZInputStream(it).readBytes().decodeToString())
      }
      assertTrue(served["entries"]!!.jsonArray.any { it["package"]?.get("os")?.asText() == "windows" })
      val items = loader.parse(FEED_PATH, feed.inputStream()).feedItems
      assertEquals(fitting.toSet(), items.map { "${it.applicationType} ${it.build}" }.toSet())
      assertTrue(items.all { it.`package`.os == "linux" })

      // The feed is copied and the middle byte raised by one, so the original array stays usable
      // and exactly one byte differs. A byte of 127 wraps to -128 under toByte, so it still
      // changes.
      val tampered = feed.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
      assertEquals("The feed's signature does not match",
        assertFailsWith<ErrorResultException> { loader.parse(FEED_PATH, tampered.inputStream()) }.message)
    }
    finally {
      server.stop()
    }
  }

  @Test
  fun `RemoteApplications shows the bundled feed, then the one at the feed URL property, and keeps it when an update fails`() = runBlocking<Unit> {
    val dataDir = Files.createTempDirectory("feed").toFile()
    val server = StandInServer(0).apply { addFeedRoutes() }.start()
    try {
      val services = ToolboxServices(dataDir, installs = false)
      val remotes = services.remote
      fun published() = remotes.remoteFeed.value.items
        .map { "${it.applicationType} ${it.build} ${it.`package`.url.substringBefore("/pkg/")}" }
        .toSet()

      // Loads the feed bundled in the resources, whose package URLs point at a fixed local host
      // and not at this server.
      remotes.preloadFeedFromResources()
      assertEquals(fitting.map { "$it http://127.0.0.1:8765" }.toSet(), published())

      // Setting the property between updates switches the feed that the next update fetches.
      System.setProperty("toolbox.feed.url", server.baseUrl + FEED_PATH)
      remotes.updateRemoteFeed()
      // Waits for the first update to be applied before the published items are read.
      remotes.awaitFirstFeedUpdate()
      assertEquals(fitting.map { "$it ${server.baseUrl}" }.toSet(), published())

      System.setProperty("toolbox.feed.url", server.baseUrl + "/feed/missing.xz.sig")
      // Starting undispatched subscribes the collector before the failing update emits its
      // progress.
      val progress = async(start = CoroutineStart.UNDISPATCHED) { services.progress.progresses.first() }
      assertFailsWith<ErrorResultException> { remotes.updateRemoteFeed() }
      assertEquals("${server.baseUrl}/feed/missing.xz.sig: HTTP 404 Not Found", progress.await().state.value.error)
      // The items from the last successful update are still published after the failure.
      assertEquals(fitting.map { "$it ${server.baseUrl}" }.toSet(), published())
    }
    finally {
      // Cleared in finally so the property cannot leak into other tests running in the same JVM.
      System.clearProperty("toolbox.feed.url")
      server.stop()
      dataDir.deleteRecursively()
    }
  }
}
