/*
 * Streams the stored EPG import metadata string, emitting one value per upstream preferences
 * snapshot, or null when unset, and re-emitting unchanged values.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgImportMetaFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.EPG_IMPORT_META])
        }
    }
}
