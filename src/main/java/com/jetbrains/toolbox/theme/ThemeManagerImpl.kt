/*
 * Combines the theme setting with a nullable system-dark flag into an eagerly shared dark-theme
 * state. On Linux the flag starts from the portal's color-scheme value, read over the session
 * D-Bus, and a SettingChanged signal handler keeps it current. The native theme callback sets the
 * flag whenever it is invoked. Otherwise, or when the bus setup fails, the flag stays null, so
 * System reads as light and isSystemThemeSupported is false.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.matchrules.DBusMatchRuleBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * Dark or light from the theme setting; "System" follows the desktop's colour scheme, read from the
 * XDG desktop portal where the session has one, and is light elsewhere.
 */
class ThemeManagerImpl(settingsManager: SettingsManager) : ThemeManager {
  /** Null when the desktop does not tell its colour scheme. */
  private val systemDark = MutableStateFlow(if (OS.isLinux) PortalColorScheme.connect(this) else null)

  /**
   * Collected from construction in its own Default-dispatcher scope rather than on first
   * subscriber, and it starts as false.
   */
  override val isDarkTheme: StateFlow<Boolean> = combine(settingsManager.settings, systemDark) { settings, systemDark ->
    when (settings.ui.theme) {
      Theme.Light -> false
      Theme.Dark -> true
      // A null system value falls back to light.
      Theme.System -> systemDark ?: false
    }
  }.stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, false)

  /**
   * True once the portal read has succeeded or the native callback has supplied a value.
   */
  override fun isSystemThemeSupported(): Boolean = systemDark.value != null

  override val nativeThemeCallback = NativeInteropMacOs.ThemeCallback { systemDark.value = it }

  @DBusInterfaceName("org.freedesktop.portal.Settings")
  interface PortalSettings : DBusInterface {
    fun Read(namespace: String, key: String): Variant<*>
  }

  private object PortalColorScheme {
    private const val NAMESPACE = "org.freedesktop.appearance"
    private const val KEY = "color-scheme"
    /**
     * Kept across calls, so a second connect reuses the same bus.
     */
    private var connection: DBusConnection? = null

    /** 1 is the portal's "prefer dark". */
    private fun isDark(value: Any?): Boolean =
      ((value as? Variant<*>)?.value ?: value).let { (it as? UInt32)?.toInt() == 1 }

    fun connect(manager: ThemeManagerImpl): Boolean? = try {
      val bus = connection ?: DBusConnectionBuilder.forSessionBus().build().also { connection = it }
      val settings = bus.getRemoteObject(
        "org.freedesktop.portal.Desktop",
        "/org/freedesktop/portal/desktop",
        PortalSettings::class.java
      )
      // Read returns a Variant whose value may itself be a Variant. isDark unwraps one more level
      // and treats only UInt32 1 as dark, so 0, 2 or any other type read as light.
      val dark = isDark(settings.Read(NAMESPACE, KEY).value)
      val settingChanged = DBusMatchRuleBuilder.create().withType("signal")
        .withInterface("org.freedesktop.portal.Settings").withMember("SettingChanged").build()
      // The match rule catches every SettingChanged signal. The handler keeps only the appearance
      // color-scheme key and pushes the new value into systemDark.
      bus.addGenericSigHandler(settingChanged) {
        // The signal's parameters are destructured as namespace, key and value, in that order.
        val (namespace, key, value) = it.parameters
        if (namespace == NAMESPACE && key == KEY) manager.systemDark.value = isDark(value)
      }
      dark
    } catch (e: Exception) {
      Logger.info("The desktop's colour scheme is not available: ${e.message}")
      null
    }
  }
}
