/*
 * Turns each upstream Preferences snapshot into the set of selected IDs, leaving parsing of the
 * stored value to the repository.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that emits selected IDs from Preferences. */
class SelectedIdsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key may be absent, so parseSelectedIds receives a nullable stored value.
        collector.emit(repository.parseSelectedIds(value[SettingsRepository.Keys.SELECTED_IDS]))
    }
}
