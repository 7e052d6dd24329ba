/*
 * Forwards the stored user agent from each Preferences snapshot downstream unchanged.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that emits user agent from Preferences. */
class UserAgentCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no default here, so an absent key emits null.
        collector.emit(value[SettingsRepository.Keys.USER_AGENT])
    }
}
