/*
 * Adapts a string collector so it can receive values of any type, converting each one before
 * forwarding it.
 */
package br.com.cyrivio.data.prefs

import kotlinx.coroutines.flow.FlowCollector

/** Repassa cada valor a [downstream] como texto (toString; null vira "null"). */
class MappedCollector(private val downstream: FlowCollector<String>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value.toString())
}
