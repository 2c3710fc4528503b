package com.jetbrains.toolbox

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * The desktop side on Linux: the app's own desktop entry as the `jetbrains://` handler, the autostart entry, and links
 * and files opened with `xdg-open`. Elsewhere links and files open through AWT's [Desktop], and the rest is logged.
 */
class OSIntegrationManagerImpl private constructor(private val commandLine: CommandLine, private val toolboxLog: File) :
  OSIntegrationManager {
  private val desktopEntryFile get() = StandardPaths.applicationsLocationFile / DESKTOP_FILE

  private val autostartFile
    get() = (System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }?.let(::File)
      ?: (File(System.getProperty("user.home")) / ".config")) / "autostart" / DESKTOP_FILE

  override val fileManagerName: String by lazy {
    when {
      OS.isWindows -> "Explorer"
      OS.isMac -> "Finder"
      else -> linuxFileManager() ?: "File Manager"
    }
  }

  override val fromClipboard: String
    get() = try {
      Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String
    } catch (e: Exception) {
      Logger.info("No text on the clipboard: ${e.message}")
      ""
    }

  /**
   * Syncs the autostart entry; in an install or integrate run also installs the desktop entry and returns true, so
   * the process exits.
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    onSettingsChange(settingsManager)
    if (!commandLine.isInstallMode() && !commandLine.isIntegrateIntoSystem()) return false
    if (OS.isLinux) {
      writeDesktopEntry()
      StandardPaths.findExecutable("xdg-mime")?.let {
        Processes.forkProcessNoWait(it, listOf("default", DESKTOP_FILE, SCHEME_TYPE))
      }
    } else {
      Logger.info("Desktop integration is only done on Linux")
    }
    return true
  }

  /** Keeps an installed desktop entry pointing at the running launcher, which moves when the app updates itself. */
  suspend fun startup(@Suppress("UNUSED_PARAMETER") applicationManager: ApplicationManager) =
    withContext(Dispatchers.IO) {
      if (OS.isLinux && desktopEntryFile.isFile) writeDesktopEntry()
    }

  /** The autostart entry follows the setting. */
  fun onSettingsChange(settingsManager: SettingsManager) {
    if (!OS.isLinux) return
    val file = autostartFile
    if (settingsManager.settings.value.autostart) {
      file.parentFile.mkdirs()
      file.writeText(desktopEntry("Exec=${exec("--minimize")}", "X-GNOME-Autostart-enabled=true"))
    } else if (file.delete()) {
      Logger.info("Removed $file")
    }
  }

  /** The desktop entries of the installed tools; only Linux has them here. */
  fun createActivationHandler(
    channelSettingsManager: ChannelSettingsManagerBase,
    @Suppress("UNUSED_PARAMETER") settingsManager: SettingsManager
  ): ApplicationHandler =
    if (OS.isLinux) OSLinksLinux(StandardPaths.applicationsLocationFile.absolutePath, channelSettingsManager)
    else object : ApplicationHandler() {
      override val name = "OSLinks"
    }

  override fun openUrl(url: String) = open(url) { Desktop.getDesktop().browse(URI(url)) }

  override fun openPath(path: String) = open(path) { Desktop.getDesktop().open(File(path)) }

  override fun openLogFile() = openPath(toolboxLog.absolutePath)

  override fun openSystemProxy() {
    when {
      OS.isWindows -> openUrl("ms-settings:network-proxy")
      OS.isMac -> openUrl("x-apple.systempreferences:com.apple.preference.network?Proxies")
      else -> PROXY_SETTINGS.firstNotNullOfOrNull { (tool, arguments) ->
        StandardPaths.findExecutable(tool)?.let { Processes.forkProcessNoWait(it, arguments) }
      } ?: Logger.warn("No proxy settings tool of a known desktop is installed")
    }
  }

  private fun open(target: String, elsewhere: () -> Unit) {
    try {
      val xdgOpen = if (OS.isLinux) StandardPaths.findExecutable("xdg-open") else null
      when {
        xdgOpen != null -> Processes.forkProcessNoWait(xdgOpen, listOf(target))
        Desktop.isDesktopSupported() -> elsewhere()
        else -> Logger.warn("Cannot open $target: neither xdg-open nor AWT desktop support is here")
      }
    } catch (e: Exception) {
      Logger.warn(e, "Cannot open $target")
    }
  }

  private fun writeDesktopEntry() {
    val file = desktopEntryFile
    file.parentFile.mkdirs()
    file.writeText(desktopEntry("Exec=${exec()} %u", "Categories=Development;", "MimeType=$SCHEME_TYPE;"))
    Logger.info("Wrote $file")
  }

  private fun desktopEntry(vararg lines: String): String {
    val icon = StandardPaths.getAppLocalDataLocationFile() / "toolbox.svg"
    javaClass.getResourceAsStream("/toolbox.svg")?.use { input ->
      icon.parentFile.mkdirs()
      icon.outputStream().use(input::copyTo)
    }
    return (listOf("[Desktop Entry]", "Type=Application", "Name=Tool Manager", "Icon=$icon", "Terminal=false") + lines)
      .joinToString("\n", postfix = "\n")
  }

  /** The running launcher's command line without this run's flags and URLs, quoted for a desktop entry's Exec key. */
  private fun exec(vararg flags: String): String {
    val info = ProcessHandle.current().info()
    // A long command line (a class path of many jars) comes back without its arguments: the JVM's flags, class path
    // and main class stand in.
    val arguments = info.arguments().orElse(emptyArray()).ifEmpty {
      ManagementFactory.getRuntimeMXBean().inputArguments.toTypedArray() +
        arrayOf(
          "-cp",
          System.getProperty("java.class.path"),
          System.getProperty("sun.java.command").substringBefore(' ')
        )
    }
      .filterNot { it == "--install" || it == "--integrate" || it == "--minimize" || it in commandLine.arguments }
    return (listOf(info.command().orElseThrow()) + arguments + flags).joinToString(" ") { argument ->
      "\"" + argument.replace(Regex("""["`$\\]""")) { "\\\\" + it.value }.replace("%", "%%") + "\""
    }
  }

  /** The Name of the desktop entry that opens folders. */
  private fun linuxFileManager(): String? = try {
    StandardPaths.findExecutable("xdg-mime")?.let { xdgMime ->
      val entry = ProcessBuilder(xdgMime.path, "query", "default", "inode/directory")
        .start()
        .inputReader()
        .readText()
        .trim()
      val dataDirs = listOf(StandardPaths.applicationsLocationFile.parentFile) +
        (System.getenv("XDG_DATA_DIRS")?.takeIf { it.isNotEmpty() } ?: "/usr/local/share:/usr/share")
          .split(':')
          .map(::File)
      dataDirs.map { it / "applications" / entry }
        .firstOrNull { entry.isNotEmpty() && it.isFile }
        ?.let { parseDesktopFile(it)["Name"] }
    }
  } catch (e: Exception) {
    Logger.info("Cannot tell the file manager: ${e.message}")
    null
  }

  companion object {
    private const val DESKTOP_FILE = "tool-manager.desktop"
    private const val SCHEME_TYPE = "x-scheme-handler/jetbrains"
    private val PROXY_SETTINGS = listOf(
      "gnome-control-center" to listOf("network"),
      "systemsettings" to listOf("kcm_proxy"),
      "kcmshell5" to listOf("proxy")
    )

    fun create(commandLine: CommandLine, toolboxLog: File) = OSIntegrationManagerImpl(commandLine, toolboxLog)
  }
}
