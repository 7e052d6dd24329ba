package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps Preferences to the buffer preset string. */
class BufferPresetFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collector gets its own upstream collection, emitting once per Preferences snapshot.
        upstream.collect(BufferPresetCollector(collector))
    }
}
