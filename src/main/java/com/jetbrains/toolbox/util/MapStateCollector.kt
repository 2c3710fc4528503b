/*
 * Passes each emitted value through transform before handing it to the wrapped collector.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.FlowCollector

class MapStateCollector<T, R>(private val collector: FlowCollector<R>, private val transform: (T) -> R) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    this.collector.emit((this.transform)(value))
  }
}
