/*
 * Turns each Preferences snapshot from the upstream flow into the stored IS_PRO flag.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsProFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key becomes false, so collectors never receive null.
        upstream.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.IS_PRO] ?: false)
        }
    }
}
