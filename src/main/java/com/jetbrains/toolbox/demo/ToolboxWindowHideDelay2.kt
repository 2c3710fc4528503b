package com.jetbrains.toolbox.demo

import kotlinx.coroutines.delay

/**
 * Same as hideDelay1: two collections separated by one second.
 */
internal suspend fun hideDelay2() {
    System.gc()

    // Collect once more after a one-second pause.
    delay(1000L)

    System.gc()
}
