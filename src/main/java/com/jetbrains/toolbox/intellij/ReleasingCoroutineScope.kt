package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

/** A scope that runs the registered releases once its work is over, whether it ends or fails. */
interface ReleasingCoroutineScope : CoroutineScope {
    /**
     * Each call adds one release; releases may suspend, since they run after the work.
     */
    fun releaseFinally(release: suspend () -> Unit)
}
