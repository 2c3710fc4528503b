package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

/**
 * Returns false for swipeable state, so only those values are excluded.
 */
object ToolboxWindowSaveableStateFilter: (Any) -> Boolean {
    override fun invoke(it: Any): Boolean = it !is SwipeableState<*>
}
