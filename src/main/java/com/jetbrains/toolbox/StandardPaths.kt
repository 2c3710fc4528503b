package com.jetbrains.toolbox

import java.io.File

/** Where the app keeps its data and finds the desktop's folders, after the XDG base directory spec on Linux. */
object StandardPaths {
  private const val APP_FOLDER = "toolbox"
  private val home = File(System.getProperty("user.home"))

  /**
   * An empty XDG_DATA_HOME counts as unset, as the spec says.
   */
  private val dataHome: File
    get() = when {
      // Without LOCALAPPDATA, the usual folder under the home directory is used.
      OS.isWindows -> File(System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local")
      OS.isMac -> home / "Library" / "Application Support"
      else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() }?.let(::File) ?: (home / ".local" / "share")
    }

  val separator: String = File.separator

  /** The folder of the running jar (or of the class folder in a build). */
  val applicationDir: File by lazy {
    // The location of the code source is the jar itself, so its parent is the folder.
    File(StandardPaths::class.java.protectionDomain.codeSource.location.toURI()).absoluteFile.parentFile
  }

  /** Where desktop entries go, `$XDG_DATA_HOME/applications`. */
  val applicationsLocationFile: File get() = dataHome / "applications"

  fun getAppLocalDataLocationFile(): File = dataHome / APP_FOLDER

  fun getAppLocalDataLocation(): String = getAppLocalDataLocationFile().absolutePath

  /**
   * Empty PATH entries are skipped rather than read as the current folder. The first executable
   * file in PATH order wins.
   */
  fun findExecutable(name: String): File? = System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .filter { it.isNotEmpty() }
    .map { File(it, name) }
    .firstOrNull { it.isFile && it.canExecute() }
}
