/*
 * Turns each Preferences snapshot from the upstream flow into the stored last channel id.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastChannelIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The value is null until a last channel id has been written.
        upstream.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.LAST_CHANNEL_ID])
        }
    }
}
