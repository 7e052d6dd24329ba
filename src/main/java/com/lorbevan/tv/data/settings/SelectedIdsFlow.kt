/*
 * Exposes selected IDs as a cold Flow, where each collect call subscribes to upstream again and
 * routes every snapshot through SelectedIdsCollector.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps Preferences to selected playlist IDs. */
class SelectedIdsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // A fresh wrapper is built per collect, so concurrent collectors share no state.
        upstream.collect(SelectedIdsCollector(collector, repository))
    }
}
