/*
 * Keeps one Boolean state per project key, each made by rememberResettableState with the holder's
 * duration, and the list call and getOrPut share the same map.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import compose.components.decorations.rememberResettableState
import kotlinx.coroutines.CoroutineScope

class ResettableStatesHolder(
	private val coroutineScope: CoroutineScope,
	private val openingStateDuration: Long
) {
	/**
	 * Entries are added but never removed here.
	 */
	private val resettableStates = mutableMapOf<String, MutableState<Boolean>>()

	@Composable
	fun rememberResettableListState(
		projects: List<ApplicationManagerModelProjectEntry>
	) {
		// If two projects share a key, associate keeps the last one's state.
		val states = projects.associate {
			it.key to rememberResettableState(
				it.openingKey,
				false,
				openingStateDuration,
				coroutineScope
			)
		}

		// Without keys, this fills the map only on first composition, so later projects are added
		// by getOrPut.
		remember {
			resettableStates.putAll(states)
		}
	}

	@Composable
	fun getOrPut(project: ApplicationManagerModelProjectEntry, scope: CoroutineScope): MutableState<Boolean> {
		return resettableStates.getOrPut(project.key) {
			rememberResettableState(project.openingKey, false, openingStateDuration, scope)
		}
	}
}
