/*
 * Each collection wraps the caller's collector and collects upstream, so every Preferences
 * snapshot yields one parsed favourite set, even when only other settings changed.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoriteChannelIdsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FavoriteChannelIdsCollector(collector, repository))
    }
}
