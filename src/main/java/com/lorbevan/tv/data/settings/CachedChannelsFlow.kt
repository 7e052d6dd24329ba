/*
 * Exposes one list's cached channels text as a flow, emitting once per upstream preferences
 * snapshot.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedChannelsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val listId: String,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A snapshot without the key emits null, and repeated equal values are not filtered.
        upstream.collect { preferences ->
            collector.emit(preferences[repository.cachedChannelsKey(listId)])
        }
    }
}
