/*
 * Predicate that rejects SwipeableState values of any type argument and accepts everything else.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

object ToolboxWindowSaveableStateFilter: (Any) -> Boolean {
    override fun invoke(value: Any): Boolean = value !is SwipeableState<*>
}
