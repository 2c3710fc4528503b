/*
 * Checks single-instance start-up across two JVMs. The test takes the instance lock, serves a
 * NativeApi, then starts a child JVM running SecondLaunch with a URL argument. The child must pass
 * the URL to the serving instance and exit with code 0 without reaching its start callback. The
 * served handler then turns on internal mode in the settings, and the window callback must never
 * fire.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.interop.cef.NativeApi
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A later launch: the real entry, which must hand its arguments over rather than start anything. */
object SecondLaunch {
  /**
   * JvmStatic makes main a real static method, so the class name can be passed to the java
   * command.
   */
  @JvmStatic
  fun main(argv: Array<String>) = startToolbox(argv) { error("A second launch started the program") }
}

class SingleInstanceTest {
  @Test
  fun `a second launch hands its jetbrains URL to the running instance, which handles it`() {
    val dir = Files.createTempDirectory("instance").toFile()
    val settings = SettingsManagerImpl(dir / ".settings.json", StorageManagerImpl(dir / ".storage.json", false),
      KeychainImpl(selectBackend(dir, null)), unusedShellScripts)
    val notifications = LoggingNotifications()
    val locals = LocalApplications(LocalApplicationsFeed(settings, UIGlobalState(), notifications),
      DetectedApplicationsFeed(notUsed()), notUsed(), ChannelSettingsManager(), noAccounts)
    var windowOpened = false
    val api = NativeApi(false, EnterpriseIntelliJAuthManager(locals, noAccounts, noEnterpriseConfig, notUsed()),
      JetBrainsProtocolHandler(listOf(InternalModeProtocolHandler(settings, notifications)))) { windowOpened = true }
    val first = SingleInstance(StandardPaths.getAppLocalDataLocationFile())
    // The test process must own the lock before the child starts, so that the child finds an
    // instance already running.
    assertTrue(first.tryLock())
    first.serve(api)

    // The child runs on the same Java and class path as the test, so SecondLaunch and everything
    // it uses can be loaded.
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SecondLaunch::class.java.name,
      "--minimize", "jetbrains://toolbox/internal?enabled=true")
      .redirectErrorStream(true)
      .start()
    // All output is read before waiting, so the child cannot block on a full pipe. stderr is
    // merged into it, and the output is shown if the exit-code check fails.
    val output = process.inputStream.bufferedReader().readText()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))

    assertEquals(0, process.exitValue(), output)
    // The URL is handled asynchronously in this process, so the test polls for the setting.
    waitUntil { settings.settings.value.internal.enabled }
    assertFalse(windowOpened)
    dir.deleteRecursively()
  }
}
