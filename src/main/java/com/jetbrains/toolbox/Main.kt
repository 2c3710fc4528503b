/*
 * Runs runUnpackedUpdate with the arguments, then startToolbox with createToolboxServices.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.cef.createToolboxServices

fun main(argv: Array<String>) {
  runUnpackedUpdate(argv)
  startToolbox(argv, ::createToolboxServices)
}
