package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.AppNativeApi
import com.sun.jna.Native
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/** Writes the log to [logsDirectory] (`toolbox.log` is the current file) and to the console. */
fun setupLogging() {
  logsDirectory.mkdirs()
  // Replaces the whole configuration. The file rolls at each start and at 10 MB, keeping 10
  // backups.
  Configuration.replace(mapOf(
    "writer1" to "rolling file",
    "writer1.file" to (logsDirectory / "toolbox.{count}.log").path,
    "writer1.latest" to (logsDirectory / "toolbox.log").path,
    "writer1.policies" to "startup, size: 10mb",
    "writer1.backups" to "10",
    "writer1.format" to "{date: yyyy-MM-dd HH:mm:ss.SSS} [{thread}] {level} {class-name}: {message}",
    "writer2" to "console",
    "writer2.format" to "{date: HH:mm:ss.SSS} {level} {class-name}: {message}",
  ))
}

/**
 * The process entry: a launch while another instance runs hands its arguments to it and prints the
 * reply; otherwise [createServices] starts the program, which runs until it quits itself.
 */
fun startToolbox(argv: Array<String>, createServices: (CommandLine) -> AppNativeApi) {
  // Logging comes first, so a handover is logged too.
  setupLogging()
  val commandLine = CommandLine(argv)
  val instance = SingleInstance(StandardPaths.getAppLocalDataLocationFile())
  // The lock comes before createServices, so a second launch never builds services.
  if (!instance.tryLock()) {
    Logger.info("Another instance is running; handing over the arguments")
    // The running instance's reply is printed for whoever started this launch.
    println(instance.handOver(argv))
    exitProcess(0)
  }
  // createServices sets jna.nounpack, which only works once JNA has unpacked its native part.
  Native.POINTER_SIZE
  val api = createServices(commandLine)
  if (api.shouldExitAfterInit()) exitProcess(0)
  instance.serve(api)
  // Blocks the main thread for good; the process ends only through an exit elsewhere.
  CountDownLatch(1).await()
}
