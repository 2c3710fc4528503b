package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Loads [file] at once and writes it back on every change. A [transient] run (installing or integrating
 * into the desktop, which exits early) reads the storage but never writes it.
 */
class StorageManagerImpl(private val file: File, private val transient: Boolean) : StorageManager,
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {

  override val storage = MutableStateFlow(readJsonFile(file, Storage.serializer(), Storage()))

  init {
    // Starts at the loaded value, so it is not written back unchanged.
    var written = storage.value
    // A transient run never collects, so its changes stay in memory.
    if (!transient) launch {
      storage.collect {
        // A StateFlow conflates, so of several quick changes only the last may be written.
        if (it != written) writeJsonFile(file, Storage.serializer(), it)
        written = it
      }
    }
  }

  /** Records the version now running; true when it differs from the one that ran last. */
  suspend fun checkLastStartedVersion(): Boolean {
    val last = storage.value.lastStartedVersion
    // The same version changes nothing and writes nothing.
    if (last == Build.version) return false
    Logger.info("Started version ${Build.version}, last started: $last")
    storage.update { it.copy(lastStartedVersion = Build.version) }
    return true
  }
}
