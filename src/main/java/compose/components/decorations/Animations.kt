/*
 * Fade animations for showing and hiding content. FadeInOut drives AnimatedVisibility from a
 * remembered transition state and reports when animations begin and settle. FastFadeInOut is the
 * same with 120 ms tweens instead of 250 ms.
 */
package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

fun <T> defaultTween(durationMillis: Int = 250): TweenSpec<T> = tween(durationMillis)

fun <T> fastTween(): TweenSpec<T> = tween(120)

/**
 * Shows [content] while [visible], animating with [enter] and [exit]. [onTransition] gets true when
 * an animation starts and false when it has settled; the first appearance is not reported.
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    enter: EnterTransition = fadeIn(defaultTween()),
    exit: ExitTransition = fadeOut(defaultTween()),
    onTransition: (Boolean) -> Unit = {},
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Created once with the first visible value, so content visible at first composition appears
    // without animating. Later values only change targetState.
    val state = remember { MutableTransitionState(visible) }
    state.targetState = visible
    // Read by the long-lived collector, so a new onTransition lambda takes effect without
    // restarting it.
    val report by rememberUpdatedState(onTransition)
    LaunchedEffect(state) {
        // isIdle starts true, and drop(1) skips that first reading. After that, a change to false
        // reports true, and the return to idle reports false.
        snapshotFlow { state.isIdle }.drop(1).collect { report(!it) }
    }
    AnimatedVisibility(state, enter = enter, exit = exit, content = content)
}

@Composable
fun FastFadeInOut(
    visible: Boolean,
    enter: EnterTransition = fadeIn(fastTween()),
    exit: ExitTransition = fadeOut(fastTween()),
    onTransition: (Boolean) -> Unit = {},
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) = FadeInOut(visible, enter, exit, onTransition, content)
