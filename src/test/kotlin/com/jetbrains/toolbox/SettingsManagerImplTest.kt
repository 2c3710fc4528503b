/*
 * Tests the settings and storage managers against real files in a temporary folder. Settings
 * survive a restart, while the proxy password is kept in the keychain and not in the settings
 * file. Language and theme settings drive i18n and the theme manager. A file that fails to parse
 * gives defaults and leaves a backup, and storage built for an install run never writes. Results
 * are checked by polling files and flows with the shared top-level helpers readTextOrEmpty and
 * waitUntil.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLanguage
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.update

class SettingsManagerImplTest {
  private val dataDir: File = Files.createTempDirectory("settings").toFile()
  private val settingsFile = dataDir / ".settings.json"

  private val shellScripts = unusedShellScripts

  /**
   * Each call builds a new manager over the same files and keychain, which is how a test models a
   * restart.
   */
  private fun manager() = SettingsManagerImpl(settingsFile, StorageManagerImpl(dataDir / ".storage.json", false),
    KeychainImpl(selectBackend(dataDir, null)), shellScripts)

  @AfterTest
  fun cleanUp() {
    // Resets the global UI language, which the language test changes, so later tests start from
    // English.
    setupLanguage(UILanguage.EN)
    dataDir.deleteRecursively()
  }

  @Test
  fun `settings survive a restart, with the proxy password kept out of the file`() {
    val first = manager()
    first.settings.update { it.copy(ui = it.ui.copy(theme = Theme.Dark, hotkey = "ctrl shift T"), channelHistory = 1) }
    first.setProxy(
      first.settings.value.proxy.copy(enabled = true, type = ProxyType.HTTP, host = "proxy.local", port = 3128)
    )
    first.setProxyUsername("ann")
    first.setProxyPassword("s3cret")
    // Waits for the user name to reach the file, so the second manager reads persisted settings
    // and not an empty folder.
    waitUntil { "\"ann\"" in settingsFile.readTextOrEmpty() }

    val second = manager()
    // Equality of the whole settings value covers theme, hotkey, channel history, the proxy fields
    // and the user name in one check.
    assertEquals(first.settings.value, second.settings.value)
    assertEquals("s3cret", second.getProxyPassword())
    // The password comes back through the keychain even though it never appears in the JSON file.
    assertFalse("s3cret" in settingsFile.readText())

    second.setProxyUsername("bob")
    assertEquals("s3cret", second.getProxyPassword(), "the password follows the new user name")
  }

  @Test
  fun `a language change switches the UI language`() {
    val manager = manager()
    manager.settings.update { it.copy(ui = it.ui.copy(language = UILanguage.DE)) }
    waitUntil { i18n.locale.language == "de" }
  }

  @Test
  fun `the theme setting switches the dark theme`() {
    val manager = manager()
    val themeManager = ThemeManagerImpl(manager)
    assertFalse(themeManager.isDarkTheme.value)

    manager.settings.update { it.copy(ui = it.ui.copy(theme = Theme.Dark)) }
    waitUntil { themeManager.isDarkTheme.value }

    manager.settings.update { it.copy(ui = it.ui.copy(theme = Theme.System)) }
    // With System, the result follows the OS theme where that is supported, so only the
    // unsupported case is checked, where the dark theme must end up off.
    if (!themeManager.isSystemThemeSupported()) waitUntil { !themeManager.isDarkTheme.value }
  }

  @Test
  fun `a settings file that does not parse gives defaults and is kept aside`() {
    // The broken content is written before the manager exists, so the manager's constructor is
    // what reads it.
    settingsFile.writeText("{ not json")
    assertEquals(SelfSettings(), manager().settings.value)
    // The backup path is the settings path with .bak appended.
    assertEquals("{ not json", File(settingsFile.path + ".bak").readText())
  }

  @Test
  fun `storage of an install run is read but never written`() {
    val file = dataDir / ".storage.json"
    // true marks the install run. The 300 ms sleep gives any pending write time to happen before
    // the check that the file is still missing.
    val storageManager = StorageManagerImpl(file, true)
    storageManager.storage.update { it.copy(technicalOnboardingFinished = true) }
    Thread.sleep(300)
    assertFalse(file.exists())

    val persistent = StorageManagerImpl(file, false)
    // A manager built with false does persist the flag, and a third one built afresh reads it back
    // from the file.
    OnboardingManagerImpl(persistent).finish()
    waitUntil { "\"technical_onboarding_finished\": true" in file.readTextOrEmpty() }
    assertTrue(OnboardingManagerImpl(StorageManagerImpl(file, false)).technicalOnboardingFinished.value)
  }
}

/**
 * Lets a poll begin before the file is first written, without throwing on a missing file.
 */
fun File.readTextOrEmpty() = if (exists()) readText() else ""

/**
 * Checks the condition every 20 ms until it holds, and throws IllegalStateException from check
 * once the deadline has passed. The condition is tested before the deadline, so a condition that
 * already holds returns at once even with a zero timeout. With the default 5000 ms, a condition
 * that never holds fails after about 5 s.
 */
fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMillis
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
    Thread.sleep(20)
  }
}
