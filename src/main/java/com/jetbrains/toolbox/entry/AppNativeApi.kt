package com.jetbrains.toolbox.entry

/** What the process entry needs from the started program. */
interface AppNativeApi {
  /**
   * True when the process should end once initialization completes.
   */
  fun shouldExitAfterInit(): Boolean

  /** Handles the arguments of a later launch; the reply is printed by that launch. */
  fun handleMessageFromSecondInstance(args: Array<String>): String

  fun handleUrl(url: String)

  fun openWindow()
}
