package br.com.cyrivio.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes each upstream value through MappedCollector, which emits it as a String.
class MappedFlow(private val upstream: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call collects upstream again, wrapping the collector anew each time.
        upstream.collect(MappedCollector(collector))
    }
}
