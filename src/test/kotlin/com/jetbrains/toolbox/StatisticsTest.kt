/*
 * Checks the statistics path end to end. A logged UI event is dropped while consent is off and is
 * written to the event log once settings enable statistics. A forced dump then posts it to the
 * StandInServer upload route and moves it from the event log to the sent log. The upload URL comes
 * from a system property that is set before any component is built and cleared after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import standinserver.STATISTICS_UPLOAD_PATH
import standinserver.StandInServer
import standinserver.addStatisticsRoutes

class StatisticsTest {
  private val dataDir: File = Files.createTempDirectory("statistics").toFile()
  private val shellScripts = unusedShellScripts
  // Opening the event log is not part of this run, so no call to the OS integration is expected.
  private val osIntegration = Proxy.newProxyInstance(
    javaClass.classLoader,
    arrayOf(OSIntegrationManager::class.java)
  ) { _, method, _ ->
    error("not used: ${method.name}")
  } as OSIntegrationManager

  @AfterTest
  fun cleanUp() {
    System.clearProperty("toolbox.statistics.url")
    dataDir.deleteRecursively()
  }

  @Test
  fun `events are written only with consent, and a forced send posts them to the stand-in and moves them to the sent log`() = runBlocking {
    val server = StandInServer(0)
    val received = server.addStatisticsRoutes()
    server.start()
    // Set before the managers below are built, so that analytics uploads to this server.
    System.setProperty("toolbox.statistics.url", server.baseUrl + STATISTICS_UPLOAD_PATH)
    try {
      val keychain = KeychainImpl(selectBackend(dataDir, null))
      val storage = StorageManagerImpl(dataDir / ".storage.json", false)
      val settings = SettingsManagerImpl(dataDir / ".settings.json", storage, keychain, shellScripts)
      val uiGlobalState = UIGlobalState()
      val downloads = DownloadManagerImpl(
        settings,
        CertificateManagerImpl(settings, uiGlobalState, dataDir / "certificates.p12"),
        uiGlobalState
      )
      // The two logs are separate files, so the test can check that a sent event leaves one and
      // lands in the other.
      val eventLog = dataDir / "events.log"
      val sentLog = dataDir / "sent-events.log"
      val analytics = JetBrainsAnalyticsImpl(
        "device-1",
        eventLog.path,
        sentLog.path,
        ProgressManager(),
        settings,
        downloads,
        storage,
        PerformanceMetricsImpl(),
        keychain
      )
      val statistics = StatisticsManagerImpl(osIntegration, settings, analytics)
      // Logs one projects counter event with action OPEN and generator MOUSE; it is called both
      // before and after consent.
      fun logClick() = statistics.logger.logVararg(Fus.Counters.UI.projects) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
      }

      logClick()
      // Statistics are off in default settings, so the first click creates no log file at all.
      assertFalse(eventLog.exists(), "nothing is written without consent")

      val old = settings.settings.value
      settings.settings.update { it.copy(statistics = SelfSettings.StatisticsSettings(enabled = true)) }
      // The settings flow is updated directly, so the statistics manager is told of the change by
      // hand.
      statistics.onSettingsChange(settings.settings.value, old)
      logClick()
      // Exactly one non-empty line must exist; single throws if there is none or more than one.
      val event = eventLog.readText().lines().single { it.isNotEmpty() }
      assertTrue(
        "\"event\":\"projects\"" in event && "\"action\":\"open\"" in event && "\"device\":\"device-1\"" in event,
        event
      )

      // After the forced dump, the server must hold that same line, the event log must be empty
      // and the sent log must hold the line followed by a newline.
      statistics.forcedDumpJBAnalytics()
      assertEquals(listOf(event), received)
      assertEquals("", eventLog.readText())
      assertEquals("$event\n", sentLog.readText())
    } finally {
      server.stop()
    }
  }
}
