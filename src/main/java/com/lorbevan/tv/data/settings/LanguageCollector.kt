package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that emits app language from Preferences with default fallback. */
class LanguageCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to "es", and stored codes are emitted unvalidated.
        collector.emit(value[SettingsRepository.Keys.LANGUAGE] ?: "es")
    }
}
