/*
 * Forwards the first element of each list it receives to the downstream collector; an empty list
 * makes first() throw.
 */
package navigation

import kotlinx.coroutines.flow.FlowCollector

class FirstElementCollector<T : Any>(private val downstream: FlowCollector<T>) : FlowCollector<List<T>> {
	override suspend fun emit(value: List<T>) {
		downstream.emit(value.first())
	}
}
