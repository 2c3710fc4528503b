package com.jetbrains.toolbox

import java.io.Closeable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Makes every progress of the app and announces each new one in [progresses]. */
class ProgressManager {
  /**
   * With 256 slots and DROP_OLDEST, tryEmit never fails or suspends. With no replay, a progress
   * created while nobody collects is not seen later.
   */
  private val created = MutableSharedFlow<ActionProgress>(
    extraBufferCapacity = 256,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )
  val progresses: SharedFlow<ActionProgress> = created

  fun createProgress(title: String, type: ActionProgress.ProgressType): ActionProgress =
    ActionProgress(title, type).also { created.tryEmit(it) }
}

/**
 * One action's progress: [done] of [total] steps (bytes for a download; a negative total when
 * unknown), a line of text, and at the end an error when it failed. Closing it finishes it.
 */
class ActionProgress(title: String, type: ProgressType) : Closeable {
  enum class ProgressType { HIDDEN, NORMAL }

  data class State(
    val type: ProgressType,
    val title: String,
    val text: String = "",
    val done: Long = 0,
    val total: Long = -1,
    val error: String? = null,
    val finished: Boolean = false,
  )

  private val mutableState = MutableStateFlow(State(type, title))
  val state: StateFlow<State> = mutableState

  /**
   * Replaces the whole state: text, done, error and finished start over. An indeterminate reset
   * sets total to -1.
   */
  fun reset(type: ProgressType, total: Int, title: String, indeterminate: Boolean) =
    mutableState.update { State(type, title, total = if (indeterminate) -1 else total.toLong()) }

  fun advance(steps: Int) = mutableState.update { it.copy(done = it.done + steps) }

  fun update(text: String) = mutableState.update { it.copy(text = text) }

  /**
   * For downloads: done and total are byte counts and replace the step counts.
   */
  internal fun transferred(done: Long, total: Long) = mutableState.update { it.copy(done = done, total = total) }

  /**
   * A later finish without an error keeps an earlier error. Finishing again is harmless.
   */
  fun finish(error: String? = null) = mutableState.update { it.copy(error = error ?: it.error, finished = true) }

  override fun close() = finish()

  suspend fun awaitFinish() {
    // Returns at once when already finished, because the state flow hands over its current value
    // first.
    state.first { it.finished }
  }
}
