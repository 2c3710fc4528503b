package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.feed.LinkUpdater
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.tukaani.xz.XZInputStream
import standinserver.FEED_PATH
import standinserver.StandInServer
import standinserver.addFeedRoutes

class StandInFeedTest {
  @Test
  fun `the stand-in's signed feed loads with the entries that fit this machine, and a changed byte is refused`() {
    val server = StandInServer(0).apply { addFeedRoutes() }.start()
    try {
      val http = HttpClient.newHttpClient()
      fun get(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body()
      val feed = get(server.baseUrl + FEED_PATH)
      val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), LinkUpdater())

      val items = loader.parse(FEED_PATH, feed.inputStream()).feedItems
      assertEquals(setOf("demo-editor 100.1", "demo-ide 200.1", "demo-ide 200.2", "self-update 1.1.0"),
        items.map { "${it.applicationType} ${it.build}" }.toSet())
      assertNotNull(items.single { it.applicationType == "demo-editor" }.licenseAgreement)
      assertTrue(items.all { it.iconUrl.startsWith("data:image/svg+xml;base64,") && it.whatsNew != null && it.`package`.os == "linux" })
      val served = SignatureManager().consumeAndVerify(feed.inputStream()) { Json.parseToJsonElement(XZInputStream(it).readBytes().decodeToString()) }
      assertTrue(served["entries"]!!.jsonArray.any { it["package"]?.get("os")?.asText() == "windows" })

      val pkg = items.first().`package`
      val bytes = get(pkg.url)
      assertEquals(pkg.size, bytes.size.toLong())
      assertEquals(pkg.checksums.single().value, MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

      val tampered = feed.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
      assertEquals("The feed's signature does not match",
        assertFailsWith<ErrorResultException> { loader.parse(FEED_PATH, tampered.inputStream()) }.message)
    }
    finally {
      server.stop()
    }
  }
}
