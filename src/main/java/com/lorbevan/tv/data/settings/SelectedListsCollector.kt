/*
 * Emits, for each Preferences snapshot, the saved playlists whose IDs are in the stored selection,
 * using repository parsing for both keys.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that emits the selected saved playlists from Preferences. */
class SelectedListsCollector(
    private val collector: FlowCollector<List<SavedPlaylist>>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Selection and lists come from the same snapshot, so they always match each other.
        val selected = repository.parseSelectedIds(value[SettingsRepository.Keys.SELECTED_IDS])
        // Saved-list order is kept, and selected IDs with no saved list are dropped; selection {a,
        // c} over lists [a, b] emits [a].
        collector.emit(
            repository.parseSavedLists(value[SettingsRepository.Keys.SAVED_LISTS])
                .filter { it.id in selected }
        )
    }
}
