/*
 * A window-less variant of the native app API that reports exit after init, replies to second
 * instances with an empty string, and ignores URLs and window opens.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

class HeadlessAppNativeApi : AppNativeApi {

    override fun shouldExitAfterInit(): Boolean {
        return true
    }

    override fun handleMessageFromSecondInstance(args: Array<String>): String {
        return ""
    }

    override fun handleUrl(url: String) {}

    override fun openWindow() {}
}
