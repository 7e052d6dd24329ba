package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps Preferences to the list of selected saved playlists. */
class SelectedListsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<List<SavedPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<SavedPlaylist>>) {
        // Each collect gets a fresh collector, and unchanged lists are re-emitted on every
        // Preferences update.
        upstream.collect(SelectedListsCollector(collector, repository))
    }
}
