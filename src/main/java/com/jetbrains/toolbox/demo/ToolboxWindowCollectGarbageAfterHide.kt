package com.jetbrains.toolbox.demo

import kotlinx.coroutines.delay

/**
 * Same as collectGarbageAfterClose: two collections separated by one second.
 */
internal suspend fun collectGarbageAfterHide() {
    // System.gc only requests a collection; the JVM may ignore it.
    System.gc()

    // Collect once more after a one-second pause.
    delay(1000L)

    System.gc()
}
