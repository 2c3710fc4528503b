/*
 * Coroutine Flow helpers: callbacks given each value with its predecessor, a lock-free replace of
 * one element in a list StateFlow, and waiting for a non-null StateFlow value.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.take

suspend fun <T> StateFlow<T>.onChange(operation: suspend (oldValue: T, newValue: T) -> Unit) {
  // The current value seeds "old"; since a StateFlow replays it to collectors, the first call
  // usually sees it as both old and new, and this never returns on its own.
  this.onChange(value, operation)
}

suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (oldValue: T, newValue: T) -> Unit) {
  var previous = initial
  this.collect { value ->
    operation(previous, value)
    previous = value
  }
}

/**
 * Retries until compareAndSet succeeds, so update may run several times; matches are removed and a
 * non-null result appended: [a,b] with a matched gives [b,a2].
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(update: (T?) -> T?, predicate: (T) -> Boolean): T? {
  var prevList: List<T>
  var prevValue: T?
  var newList: List<T>
  do {
    prevList = value
    prevValue = prevList.firstOrNull(predicate)
    val newValue = update(prevValue)
    newList = prevList.filterNot(predicate) + listOfNotNull(newValue)
  } while (!compareAndSet(prevList, newList))

  return prevValue
}

suspend fun <T> StateFlow<T?>.firstNotNull(): T {
  var result: T? = null
  // Collection stops after the first non-null value, so result is set before the !!.
  dropWhile { it -> it === null }.take(1).collect { value -> result = value }

  return result!!
}
