package com.jetbrains.toolbox

/** What the app asks of the desktop: opening links, folders and files, and the clipboard. */
interface OSIntegrationManager {
  /** The desktop's file manager, as shown in "Show in …". */
  val fileManagerName: String
  /**
   * Empty when the clipboard holds no text.
   */
  val fromClipboard: String
  fun openUrl(url: String)
  fun openPath(path: String)
  fun openLogFile()
  fun openSystemProxy()
}
