/*
 * A boolean state that falls back to its initial value after a delay. rememberResettableState
 * keeps one per key, and ResettableState restarts a reset coroutine in the given scope on each
 * write of a non-initial value.
 */
package compose.components.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A state, kept per [key], that returns to [initial] [resetAfterMillis] after it was last set to another value. */
@Composable
fun rememberResettableState(
    key: String,
    initial: Boolean,
    resetAfterMillis: Long,
    scope: CoroutineScope
): MutableState<Boolean> =
    remember(key) { ResettableState(initial, resetAfterMillis, scope) }

private class ResettableState<T>(
    private val initial: T,
    private val resetAfterMillis: Long,
    private val scope: CoroutineScope,
) : MutableState<T> {
    private val state = mutableStateOf(initial)
    private var reset: Job? = null

    override var value: T
        get() = state.value
        set(value) {
            // Cancelling first means only the latest write's timer can reset. With a 1000 ms
            // delay, writes of the other value at 0 ms and 800 ms reset at 1800 ms.
            reset?.cancel()
            state.value = value
            if (value != initial) reset = scope.launch {
                delay(resetAfterMillis)
                state.value = initial
            }
        }

    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}
