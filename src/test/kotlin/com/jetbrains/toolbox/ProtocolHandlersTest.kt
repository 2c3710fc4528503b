/*
 * Passes URIs to a JetBrainsProtocolHandler built from a FeedjetManagerImpl and an
 * InternalModeProtocolHandler, then checks the UI modal state, the recorded installs and the
 * internal settings flag. The test class is itself a ToolboxServices over a temp directory with
 * installs off, which provides downloads, ui, settings and notifications. The FeedjetTarget only
 * records each accepted item as its type and build. The second test sends an update notice to the
 * server's IDE notification route, found through the channel's VM options; ideNotices collects
 * what that route receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.intellij.IdeUpdateAvailableNotification
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes
import standinserver.addIdeNotificationRoutes

class ProtocolHandlersTest : ToolboxServices(Files.createTempDirectory("protocols").toFile(), installs = false) {
  private val server = StandInServer(0).apply { addFeedRoutes() }
  /**
   * Routes are added here and the server is started in init, after both.
   */
  private val ideNotices = server.addIdeNotificationRoutes()
  private val installed = mutableListOf<String>()
  private val target = object : FeedjetTarget {
    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) =
      installed.add("${feedItem.applicationType} ${feedItem.build}")
  }
  /**
   * The only target is the recording one.
   */
  private val feedjet = FeedjetManagerImpl(downloads, progress, listOf(target), notifications, loader, ui)
  private val handler = JetBrainsProtocolHandler(listOf(feedjet, InternalModeProtocolHandler(settings, notifications)))

  init {
    server.start()
  }

  @AfterTest
  fun cleanUp() {
    feedjet.cancel()
    settings.cancel()
    server.stop()
    dir.deleteRecursively()
  }

  private suspend fun proposeDemoIde(): RemoteFeedItem {
    // Percent-encoding keeps the feed URL's ':' and '/' inside the feed parameter.
    val feed = URLEncoder.encode(server.baseUrl + FEED_PATH, Charsets.UTF_8)
    // A handled feedjet URI returns true and leaves a FeedjetItem modal on ui, whose item is
    // returned.
    assertTrue(handler.handle(URI("jetbrains://toolbox/feedjet?feed=$feed&id=demo-ide")))
    return assertIs<UIModalState.FeedjetItem>(ui.state.value).feedItem
  }

  @Test
  fun `a feedjet URL proposes its tool, accept installs it, and an unknown URL goes to no handler`() = runBlocking {
    val proposed = proposeDemoIde()
    assertEquals("demo-ide", proposed.applicationType)
    feedjet.accept(proposed)
    assertIs<UIModalState.Normal>(ui.state.value)
    waitUntil { installed == listOf("demo-ide ${proposed.build}") }

    // An unknown path and a non-jetbrains scheme are both refused and leave the modal state
    // Normal.
    assertFalse(handler.handle(URI("jetbrains://toolbox/no-such-thing?x=1")))
    assertFalse(handler.handle(URI("https://toolbox/feedjet?feed=x")))
    assertIs<UIModalState.Normal>(ui.state.value)

    assertTrue(handler.handle(URI("jetbrains://toolbox/internal?enabled=true")))
    assertTrue(settings.settings.value.internal.enabled)
    // The settings file may appear only later, so the test waits for it.
    waitUntil { (dir / ".settings.json").isFile }
  }

  @Test
  fun `a running IDE is told of an available update at its local notification endpoint`() = runBlocking {
    val proposed = proposeDemoIde()
    // Declining closes the proposal and returns the modal state to Normal.
    feedjet.decline(proposed)
    assertIs<UIModalState.Normal>(ui.state.value)
    val ide = proposed.copy(intelliJPlatform = IntelliJPlatformData())
    val local = LocalFeedItem(
      ide,
      LocalChannel("channel-1", (dir / "channel-1").path),
      (dir / "apps" / "demo-ide").path
    )
    // Once ensureCorrectSettings has run, the channel's VM options carry the portFile and token
    // properties read below.
    IntelliJSettings.ensureCorrectSettings(local, object : IntelliJPluginsProxy {})
    val vmOptions = IntelliJSettings.getChannelVmOptions(local)
    // Writes the server's port and a newline into that port file, so the notification goes to the
    // server.
    File(vmOptions.getSystemProperty("toolbox.notification.portFile")!!)
      .writeText(URI(server.baseUrl).port.toString() + "\n")

    // Offers build 200.9, version 2.9, for the local item.
    IdeUpdateAvailableNotification(
      notUsed(),
      local,
      InstallItem(null, ide.copy(build = "200.9", version = "2.9"), null),
      notUsed()
    ).showNotification()

    // Exactly one notice must arrive; it starts with update-notification, toolbox and the token
    // from the VM options.
    val notice = ideNotices.single()
    assertTrue(
      notice.startsWith("update-notification toolbox ${vmOptions.getSystemProperty("toolbox.notification.token")} "),
      notice
    )
    assertTrue("\"build\": \"200.9\"" in notice && "\"version\": \"2.9\"" in notice, notice)
  }
}
