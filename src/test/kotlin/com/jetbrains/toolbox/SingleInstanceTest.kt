package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A later launch: the real entry, which must hand its arguments over rather than start anything. */
object SecondLaunch {
  @JvmStatic
  fun main(argv: Array<String>) = startToolbox(argv) { error("A second launch started the program") }
}

class SingleInstanceTest {
  private class RecordingApi : AppNativeApi {
    val received = mutableListOf<List<String>>()
    override fun shouldExitAfterInit() = false
    override fun handleMessageFromSecondInstance(args: Array<String>): String {
      received += args.toList()
      return "handled ${args.size} argument(s)"
    }
    override fun handleUrl(url: String) {}
    override fun openWindow() {}
  }

  @Test
  fun `a second launch hands its jetbrains URL to the running instance and prints the reply`() {
    val first = SingleInstance(StandardPaths.getAppLocalDataLocationFile())
    assertTrue(first.tryLock())
    val api = RecordingApi()
    first.serve(api)

    val url = "jetbrains://idea/navigate/reference?project=demo&path=Main.kt"
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SecondLaunch::class.java.name, "--minimize", url)
      .redirectErrorStream(true)
      .start()
    val output = process.inputStream.bufferedReader().readText()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))

    assertEquals(0, process.exitValue(), output)
    assertEquals(listOf(listOf("--minimize", url)), api.received)
    assertTrue(output.lines().any { it == "handled 2 argument(s)" }, output)
  }
}
