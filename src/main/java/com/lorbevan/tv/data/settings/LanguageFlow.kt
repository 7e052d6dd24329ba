package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps Preferences to the app language code. */
class LanguageFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // This emits on every Preferences emission, even if the language is unchanged.
        upstream.collect(LanguageCollector(collector))
    }
}
