package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.i18n.i18n
import com.sun.jna.Function
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Other systems fall back to their lowercased os.name.
 */
private val thisOS = when {
  OS.isLinux -> "linux"
  OS.isWindows -> "windows"
  OS.isMac -> "mac"
  else -> System.getProperty("os.name").lowercase()
}

/** Whether a feed package for [os] ("linux", "windows", "mac") runs here. */
fun acceptOS(os: String): Boolean = os.lowercase() == thisOS

/**
 * Folds aliases together, e.g. "AMD64" and "x64" both become "x86_64", so the JVM's names and the
 * feed's names compare equal.
 */
private fun normalizeArch(arch: String) = when (val a = arch.lowercase()) {
  "amd64", "x64" -> "x86_64"
  "arm64" -> "aarch64"
  else -> a
}

/**
 * This machine as a feed package's `requirements` see it. The keys checked:
 * `arch` (a name or a list of names, e.g. "x86_64", "aarch64"), `os_version` (the least OS version; the kernel on
 * Linux), `libc` ("glibc" or "musl") and `libc_version` (the least version). A key this class does not know is an
 * issue too, as it cannot be told whether the package runs here.
 */
class Capabilities {
  private val osVersion: String = System.getProperty("os.version")
  private val arch = normalizeArch(System.getProperty("os.arch"))

  // The C library's name and version (null when not told), or null off Linux or when it cannot be told.
  private val libc: Pair<String, String?>? by lazy {
    // glibc reports its version through gnu_get_libc_version. Off Linux the result is always null.
    if (!OS.isLinux) null
    else try {
      "glibc" to Function.getFunction("c", "gnu_get_libc_version").invokeString(emptyArray(), false)
    }
    catch (_: Throwable) {
      // When that symbol cannot be called, a musl loader in /lib means musl with an unknown
      // version. Otherwise the libc is unknown.
      if (File("/lib").list()?.any { it.startsWith("ld-musl-") } == true) "musl" to null else null
    }
  }

  fun dump() = Logger.info {
    "Capabilities: os $thisOS $osVersion, arch $arch, " +
      "libc ${libc?.toList()?.filterNotNull()?.joinToString(" ") ?: "unknown"}"
  }

  /** One message for the user per requirement this machine does not meet; empty when the package fits. */
  fun checkCompatibilityIssues(requirements: JsonObject): List<String> = requirements.mapNotNull { (key, value) ->
    when (key) {
      "arch" -> {
        // A single name counts as a one-element list. Both sides are normalized, so "amd64" in the
        // feed matches "x86_64" here.
        val accepted = (value as? JsonArray ?: listOf(value)).map { normalizeArch(it.asText()) }
        if (arch in accepted) null
        else i18n.tr("Needs a {0} processor; this one is {1}", accepted.joinToString(", "), arch)
      }
      "os_version" -> atLeast(osVersion, value, i18n.tr("the operating system"))
      "libc" -> if (libc?.first == value.asText()) null else i18n.tr("Needs the {0} C library", value.asText())
      "libc_version" -> atLeast(libc?.second, value, libc?.first ?: i18n.tr("the C library"))
      else -> i18n.tr("Needs {0}, which this version of the app cannot check", "$key $value")
    }
  }

  /**
   * An unknown actual version fails as well as a lower one, so an undetected libc never meets a
   * libc_version requirement.
   */
  private fun atLeast(actual: String?, least: JsonElement, what: String): String? =
    if (actual != null && Version(actual) >= Version(least.asText())) null
    else i18n.tr("Needs {0} {1} or later; this one is {2}", what, least.asText(), actual ?: i18n.tr("unknown"))
}
