/*
 * Turns an XZ-compressed JSON feed, read through SignatureManager.consumeAndVerify, into a
 * ParsedApplicationFeedJSON. parse decompresses and decodes the stream inside that callback and
 * passes the top-level object to consumeFeedJson. consumeFeedJson runs the five section loaders
 * one by one, each inside runCatching, and then builds the result from them. Entries and patches
 * are filtered by OS and by Capabilities. Feed locations and entries also pass through LinkUpdater
 * before they are kept.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

class ApplicationFeedJSONLoader(private val signatures: SignatureManager,
                                private val capabilities: Capabilities,
                                private val linkUpdater: LinkUpdater) {

  fun parse(url: String, data: InputStream): ParsedApplicationFeedJSON {
    return signatures.consumeAndVerify(data) { signedChannel ->
      val document = try {
        // Any failure in decompressing or decoding goes to errorResult with its cause, including
        // data that is not XZ and truncated input.
        XZInputStream(signedChannel).use { decompressed ->
          jsonx.decodeFromStream<JsonElement>(decompressed)
        }
      }
      catch (t: Throwable) {
        Logger.debug(t, "Failed to parse JSON document. ${t.message}")
        return@consumeAndVerify errorResult("Failed to parse JSON. ${t.message}", t)
      }

      // A valid document whose top level is an array or a primitive is still rejected here.
      if (document !is JsonObject) {
        Logger.debug("Failed to parse JSON document: JSON Object was expected, but was $document")
        return@consumeAndVerify errorResult("Failed to parse JSON document: JSON Object was expected")
      }

      consumeFeedJson(url, document.toObject())
    }
  }

  private fun consumeFeedJson(url: String, myJson: JsonObject): ParsedApplicationFeedJSON {
    // Each section loader is wrapped on its own, so one failing section does not stop the others
    // from running.
    val loadFeedsResult = runCatching { loadFeeds(myJson) }
    val loadRemoteFeedItemsResult = runCatching { loadRemoteFeedItems(myJson, capabilities) }
    val loadServicesResult = runCatching { loadServices(myJson) }
    val loadRemotePatchesResult = runCatching { loadRemotePatches(myJson, capabilities) }
    val loadPropertiesResult = runCatching { loadProperties(myJson) }

    // A properties section that is not an object, or that holds a nested value, makes jsonObject
    // or jsonPrimitive throw; this only gives an empty map.
    val loadPropertiesResultValue: Map<String, JsonPrimitive> = loadPropertiesResult.getOrDefault(emptyMap<String, JsonPrimitive>())
    // Services are not in this list, but loadServicesResult.getOrThrow below still rethrows its
    // failure.
    val exceptions = listOf(loadFeedsResult, loadRemoteFeedItemsResult, loadRemotePatchesResult) // critical failures
      .mapNotNull { it.exceptionOrNull() }

    if (exceptions.isNotEmpty()) {
      errorResult(exceptions)
    }

    val parsedApplicationFeedJSON = ParsedApplicationFeedJSON(
      myJson["feed_generation_time"].asString(),
      loadFeedsResult.getOrThrow(),
      loadRemoteFeedItemsResult.getOrThrow(),
      loadServicesResult.getOrThrow(),
      loadRemotePatchesResult.getOrThrow(),
      FeedProperties(loadPropertiesResultValue)
    )

    Logger.debug("Parsed feed from $url: feed generation time: ${parsedApplicationFeedJSON.feedGenerationTime}" +
        ", includes: ${parsedApplicationFeedJSON.includedFeeds.size}" +
        ", items: ${parsedApplicationFeedJSON.feedItems.size}" +
        ", services: ${parsedApplicationFeedJSON.services.size}" +
        ", patches: ${parsedApplicationFeedJSON.patches.size}")

    return parsedApplicationFeedJSON
  }

  private fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
    val feedsElement = myJson["feeds"] ?: return emptyList()
    // errorResult must not return here, since the smart cast to JsonArray below relies on it; the
    // throw ends up in consumeFeedJson's runCatching.
    if (feedsElement !is JsonArray) errorResult("'feeds' element value must be array")

    return feedsElement.mapNotNull { e ->
      val feedLocation = e as? JsonObject ?: errorResult("'feeds/feed' element must be object")
      val url = feedLocation["url"]?.asText()

      // Locations with a missing or empty url are dropped without an error. For example,
      // [{"url":""},{"url":"a"}] yields one location.
      if (url.isNullOrEmpty()) {
        return@mapNotNull null
      }

      // An optional auth object is decoded as an Authenticator; a malformed one throws and fails
      // the whole feeds section.
      val authenticator = feedLocation["auth"]?.let { jsonx.decodeFromJsonElement<Authenticator>(it) }

      linkUpdater.updateIfNeeded(FeedLocation(url, authenticator))
    }
  }

  private fun loadRemoteFeedItems(myJson: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
    // Only a missing key means no entries. An explicit null is not a JsonArray, so it is reported
    // as an error.
    if (!myJson.containsKey("entries")) return emptyList()
    val result = ArrayList<RemoteFeedItem>()
    val rawFeedItems = myJson["entries"] as? JsonArray ?: errorResult("'entries' element value must be array")
    for (rawFeedItem in rawFeedItems) {
      val entry = rawFeedItem as? JsonObject ?: errorResult("'entries/entry' element must be object")
      // A missing package or os value is passed to acceptOS as an empty string.
      val os = entry["package"]?.get("os")?.asText().orEmpty()
      if (!acceptOS(os)) continue

      // A requirements value that is not an object throws here and fails the whole entries
      // section.
      val packageRequirements = entry["package"]?.get("requirements")?.jsonObject ?: JsonObject(emptyMap())
      // An entry is dropped if Capabilities reports even one compatibility issue.
      if (capabilities.checkCompatibilityIssues(packageRequirements).isNotEmpty()) continue
      // A decoding failure in a single entry throws and fails the whole section. Entries that
      // decode but are invalid are only logged and skipped.
      val item = linkUpdater.updateIfNeeded(jsonx.decodeFromJsonElement<RemoteFeedItem>(entry))
      if (!item.isValid()) {
        Logger.error("Failed to parse feed item: it is not valid after all: $item")
        continue
      }
      result.add(item)
    }
    return result
  }

  private fun loadServices(myJson: JsonObject): List<ServiceInfo> {
    val servicesElement = myJson["services"] ?: return emptyList()
    // The array is decoded as a whole, so one malformed service fails the entire services list.
    return jsonx.decodeFromJsonElement(ListSerializer(ServiceInfo.serializer()), servicesElement)
  }

}

// "patches": an array of RemotePatchItem, kept when its package fits this machine as entries are.
private fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
  val patches = myJson["patches"] ?: return emptyList()
  if (patches !is JsonArray) errorResult("'patches' element value must be array")
  // Unlike entries, requirements that are not an object count as empty here. Patches are also not
  // passed to LinkUpdater or checked with isValid.
  return patches.filter {
    acceptOS(it["package"]?.get("os")?.asText().orEmpty()) &&
      capabilities.checkCompatibilityIssues(
        it["package"]?.get("requirements") as? JsonObject ?: JsonObject(emptyMap())
      ).isEmpty()
  }.map { jsonx.decodeFromJsonElement<RemotePatchItem>(it) }
}

// "properties": a flat object of strings, numbers and booleans.
private fun loadProperties(myJson: JsonObject): Map<String, JsonPrimitive> =
  myJson["properties"]?.jsonObject?.mapValues { it.value.jsonPrimitive } ?: emptyMap()
