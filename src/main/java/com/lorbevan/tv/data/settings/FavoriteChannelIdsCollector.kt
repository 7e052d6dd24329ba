/*
 * Every Preferences snapshot is reduced to its favourite-channel-ids entry, which may be null when
 * unset, and the repository parses it into a set that is emitted downstream.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoriteChannelIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.parseSelectedIds(value[SettingsRepository.Keys.FAVORITE_CHANNEL_IDS]))
    }
}
