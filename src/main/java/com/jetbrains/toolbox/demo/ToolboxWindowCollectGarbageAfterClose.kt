package com.jetbrains.toolbox.demo

import kotlinx.coroutines.delay

/**
 * Runs garbage collection twice, one second apart, after hiding.
 */
internal suspend fun collectGarbageAfterClose() {
    // System.gc only requests a collection; the JVM may ignore it.
    System.gc()

    // Collect once more after a one-second pause.
    delay(1000L)

    System.gc()
}
