package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File

/** Where the shell scripts that start the installed tools are written. */
interface OsShellScriptsManager {
  val defaultPath: File
  fun shellScriptsLocation(settings: SelfSettings): String
  /**
   * Judges a path string before it is taken as the scripts location.
   */
  fun validateShellPath(path: String): ShellScriptsPathValidationResults
}
