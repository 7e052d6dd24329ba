/*
 * Turns each Preferences snapshot from the upstream flow into a list of saved playlists, using the
 * repository to parse the stored value.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedListsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<SavedPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<SavedPlaylist>>) {
        // The stored value is passed as-is, even when null, and every upstream snapshot produces
        // one emission.
        upstream.collect { preferences ->
            collector.emit(repository.parseSavedLists(preferences[SettingsRepository.Keys.SAVED_LISTS]))
        }
    }
}
