/*
 * Forwards each list's second element to the downstream collector, or null when the list has fewer
 * than two elements.
 */
package navigation

import kotlinx.coroutines.flow.FlowCollector

class SecondElementCollector<T : Any>(private val downstream: FlowCollector<T?>) : FlowCollector<List<T?>> {
	override suspend fun emit(value: List<T?>) {
		downstream.emit(value.drop(1).firstOrNull())
	}
}
