package com.jetbrains.toolbox

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinReg

/** The Windows registry, read through JNA; only for Windows. */
object Win32Integration {
  enum class RegistryHive(val key: WinReg.HKEY) { RegistryHive_HKCU(WinReg.HKEY_CURRENT_USER) }

  /**
   * A missing key gives an empty list, not an error.
   */
  fun listRegKeys(hive: RegistryHive, path: String): List<String> =
    if (Advapi32Util.registryKeyExists(hive.key, path)) Advapi32Util.registryGetKeys(hive.key, path).toList()
    else emptyList()

  /** The names of the key's values. */
  fun listRegValues(hive: RegistryHive, path: String): List<String> =
    if (Advapi32Util.registryKeyExists(hive.key, path)) Advapi32Util.registryGetValues(hive.key, path).keys.toList()
    else emptyList()

  /**
   * Unlike the list functions there is no existence check: a missing key or value throws.
   */
  fun readRegValue(hive: RegistryHive, path: String, name: String): String =
    Advapi32Util.registryGetStringValue(hive.key, path, name)
}

/** `%VAR%` replaced by the variable's value; only for Windows. */
fun expandEnvironmentVariables(path: String): String = Kernel32Util.expandEnvironmentStrings(path)
