/*
 * Holds the stored state as a mutable state flow; callers replace its value with updated copies.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import kotlinx.coroutines.flow.MutableStateFlow

interface StorageManager {
  val storage: MutableStateFlow<Storage>
}
