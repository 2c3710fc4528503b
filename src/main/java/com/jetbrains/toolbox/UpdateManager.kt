/*
 * Declares the app's self-update: an observable status and a suspending update call.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The app's own update. */
interface UpdateManager : CoroutineScope {
  val status: StateFlow<UpdateInfo>
  suspend fun update(force: Boolean)
}
