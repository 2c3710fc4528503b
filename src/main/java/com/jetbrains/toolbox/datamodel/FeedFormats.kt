package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Unknown keys are ignored, so newer feeds still parse. coerceInputValues turns nulls and unknown
 * enum values into property defaults. Nulls are left out when writing, and defaults are always
 * written.
 */
val jsonx = Json {
  ignoreUnknownKeys = true
  coerceInputValues = true
  explicitNulls = false
  encodeDefaults = true
}

/**
 * The same settings as jsonx, pretty-printed.
 */
val jsonxPrettyPrinted = Json(jsonx) { prettyPrint = true }

// A member of an object; null for a missing key or when this is no object.
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

// The text of a string, number or boolean; null for JSON null, a missing value, an array or an object.
fun JsonElement?.asString(): String? = (this as? JsonPrimitive)?.contentOrNull

/**
 * Gives an empty string wherever asString gives null.
 */
fun JsonElement.asText(): String = asString().orEmpty()

/**
 * Throws IllegalArgumentException when the element is not an object.
 */
fun JsonElement.toObject(): JsonObject = jsonObject

// Compares dotted numbers part by part ("1.10" > "1.9", "1.0" == "1"); a part counts by its leading digits.
class Version(text: String) : Comparable<Version> {
  /**
   * For example, "12b.3" becomes [12, 3]. A part with no leading digits, such as "beta" or "",
   * counts as 0.
   */
  private val parts = text.split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0 }

  override fun compareTo(other: Version): Int {
    // Missing parts count as 0, so "1.0.0" equals "1".
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }
}

/**
 * Never instantiated; it only holds the date parser and serializer in its companion.
 */
class FreshnessPeriod private constructor() {
  companion object {
    private val format = DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
      .optionalStart().appendOffsetId().optionalEnd()
      .toFormatter()

    // ISO-8601 date or date-time; without an offset it is read as UTC, a bare date as its start.
    fun parseFreshnessDate(text: String): Instant =
      when (val t = format.parseBest(text, OffsetDateTime::from, LocalDateTime::from, LocalDate::from)) {
        is OffsetDateTime -> t.toInstant()
        is LocalDateTime -> t.toInstant(ZoneOffset.UTC)
        else -> (t as LocalDate).atStartOfDay(ZoneOffset.UTC).toInstant()
      }

    /**
     * Writes ISO instant text. Reads anything parseFreshnessDate accepts, so a bare date comes
     * back as UTC midnight.
     */
    object FreshnessDateSerializer : KSerializer<Instant> {
      override val descriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.datamodel.FreshnessDate", PrimitiveKind.STRING)
      override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
      override fun deserialize(decoder: Decoder): Instant = parseFreshnessDate(decoder.decodeString())
    }
  }
}
