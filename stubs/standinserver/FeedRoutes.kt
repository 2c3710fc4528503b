// Stand-in for the maker's tool feed server: the signed tool feed (main and staging) built from feed/feed.json, and
// the tool packages it links to under /pkg/.
package standinserver

import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.pemBytes
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

const val FEED_PATH = "/feed/main.xz.sig"
const val STAGING_FEED_PATH = "/feed/staging.xz.sig"
private const val PACKAGE_PATH = "/pkg/"
private const val TOOL_PAGE_PATH = "/tools/"

/**
 * Builds the feed from `feed/feed.json` under the server's folder, a feed document as the app reads it, in which
 * each package names its tool folder in `source` instead of `url`, `size` and `checksums`, and an entry may name
 * an SVG file in `icon_file` instead of `icon_url` and give its `home_url` as a path on this server, such as the
 * tool's page under /tools/ (its name and description). Each folder is packed as its package's `type` says ("tar.gz"
 * or "zip", one top-level folder named after the tool folder, executable files kept executable) and served under
 * /pkg/; the document is xz-compressed and signed with the test key as SignatureManager checks it, served as the
 * main feed and as the staging feed, and returned.
 */
fun StandInServer.addFeedRoutes(): ByteArray {
  val packages = HashMap<String, ByteArray>()

  fun fillIn(entry: JsonObject): JsonObject {
    val pkg = entry.getValue("package").jsonObject
    val source = pkg.getValue("source").jsonPrimitive.content
    val type = pkg.getValue("type").jsonPrimitive.content
    val name = "${File(source).name}-${pkg.getValue("os").jsonPrimitive.content}.$type"
    val bytes = packages.getOrPut(name) { pack(File(dir, source), type) }
    val filled = pkg - "source" + mapOf(
      "url" to JsonPrimitive("$baseUrl$PACKAGE_PATH$name"),
      "size" to JsonPrimitive(bytes.size),
      "checksums" to buildJsonArray {
        add(buildJsonObject {
          put("alg", "SHA-256")
          put("value", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        })
      })
    val icon = entry["icon_file"]?.let {
      "icon_url" to JsonPrimitive("data:image/svg+xml;base64," +
        Base64.getEncoder().encodeToString(File(dir, it.jsonPrimitive.content).readBytes()))
    }
    val home = entry["home_url"]?.let { "home_url" to JsonPrimitive(baseUrl + it.jsonPrimitive.content) }
    return JsonObject(entry - "icon_file" + listOfNotNull("package" to JsonObject(filled), icon, home))
  }

  val source = Json.parseToJsonElement(File(dir, "feed/feed.json").readText()).jsonObject
  val document = JsonObject(source + mapOf(
    "entries" to JsonArray(source.getValue("entries").jsonArray.map { fillIn(it.jsonObject) }),
    "feed_generation_time" to JsonPrimitive(Instant.now().toString())))
  val feed = sign(xz(document.toString().toByteArray()), File(dir, "feed-signing-test-key.pem"))

  route(FEED_PATH) { it.respond(200, feed, "application/octet-stream") }
  route(STAGING_FEED_PATH) { it.respond(200, feed, "application/octet-stream") }
  route(PACKAGE_PATH) {
    val bytes = packages[it.requestURI.path.removePrefix(PACKAGE_PATH)]
    if (bytes == null) it.respond(404, byteArrayOf(), "text/plain")
    else it.respond(200, bytes, "application/octet-stream")
  }
  route(TOOL_PAGE_PATH) { exchange ->
    val entry = source.getValue("entries").jsonArray.map { it.jsonObject }
      .firstOrNull { it["home_url"]?.jsonPrimitive?.content == exchange.requestURI.path && "description" in it }
    if (entry == null) return@route exchange.respond(404, byteArrayOf(), "text/plain")
    val page = "<html><body><h1>${entry.getValue("name").jsonPrimitive.content}</h1>" +
      "<p>${entry.getValue("description").jsonPrimitive.content}</p></body></html>"
    exchange.respond(200, page.toByteArray(), "text/html; charset=utf-8")
  }
  return feed
}

private fun xz(data: ByteArray): ByteArray =
  ByteArrayOutputStream().also { out -> XZOutputStream(out, LZMA2Options()).use { it.write(data) } }.toByteArray()

private fun sign(payload: ByteArray, keyFile: File): ByteArray {
  val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(pemBytes(keyFile.readText())))
  val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(payload) }.sign()
  return ByteArrayOutputStream().also {
    DataOutputStream(it).apply {
      write(SignatureManager.MAGIC.toByteArray())
      writeShort(signature.size)
      write(signature)
      write(payload)
    }
  }.toByteArray()
}

/** Entries carry a fixed time, so a package has the same bytes (and checksum) in every run and checkout. */
private const val PACKED_TIME = 1_700_000_000_000L

internal fun pack(folder: File, type: String): ByteArray {
  val out = ByteArrayOutputStream()
  val files = folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }
  fun nameOf(file: File) = "${folder.name}/${file.relativeTo(folder).invariantSeparatorsPath}"
  fun modeOf(file: File) = (if (file.canExecute()) "100755" else "100644").toInt(8)
  when (type) {
    "tar.gz" -> TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
      files.forEach { file ->
        tar.putArchiveEntry(TarArchiveEntry(nameOf(file)).apply {
          size = file.length()
          mode = modeOf(file)
          setModTime(PACKED_TIME)
        })
        file.inputStream().use { it.copyTo(tar) }
        tar.closeArchiveEntry()
      }
    }
    "zip" -> ZipArchiveOutputStream(out).use { zip ->
      files.forEach { file ->
        zip.putArchiveEntry(ZipArchiveEntry(nameOf(file)).apply { unixMode = modeOf(file); time = PACKED_TIME })
        file.inputStream().use { it.copyTo(zip) }
        zip.closeArchiveEntry()
      }
    }
    else -> error("No packer for package type $type")
  }
  return out.toByteArray()
}
