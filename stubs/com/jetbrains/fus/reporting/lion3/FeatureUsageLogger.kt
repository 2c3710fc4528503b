// Stand-in for the maker's usage-statistics logger library (com.jetbrains.fus.reporting.lion3), which
// no registry here serves: only what this program calls. While enabled, each event is appended to the
// event log file as one JSON line; sending the log is up to the program.
package com.jetbrains.fus.reporting.lion3

import java.io.File
import java.time.Instant
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An event of a [group]: [fields] makes the object that logVararg fills; [positional] names the values that log is
 * given.
 */
class EventId<F>(val group: String, val id: String, val positional: List<String> = emptyList(), val fields: () -> F)

/** The fields of an event, kept by name in the order they were set. */
open class EventFields {
  val values = linkedMapOf<String, Any?>()

  protected fun <T> field() = object : ReadWriteProperty<EventFields, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: EventFields, property: KProperty<*>) = values[property.name] as T?
    override fun setValue(thisRef: EventFields, property: KProperty<*>, value: T?) {
      values[property.name] = value
    }
  }
}

class FeatureUsageLogger(private val deviceId: String, val eventLog: File) {
  @Volatile
  var enabled: Boolean = false

  fun log(event: EventId<*>, vararg values: Any?) = write(event, event.positional.zip(values).toMap())

  fun <F> logVararg(event: EventId<F>, fill: F.() -> Unit) {
    val fields = event.fields().apply(fill)
    write(event, (fields as? EventFields)?.values ?: emptyMap())
  }

  private fun write(event: EventId<*>, data: Map<String, Any?>) {
    if (!enabled) return
    val line = buildJsonObject {
      put("time", Instant.now().toString())
      put("device", deviceId)
      put("group", event.group)
      put("event", event.id)
      put("data", buildJsonObject {
        data.forEach { (key, value) -> if (value != null) put(key, JsonPrimitive(value.toString())) }
      })
    }
    synchronized(this) {
      eventLog.parentFile?.mkdirs()
      eventLog.appendText("$line\n")
    }
  }
}
