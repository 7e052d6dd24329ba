package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that emits buffer preset from Preferences with default fallback. */
class BufferPresetCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields "normal", and any stored string passes through unchecked.
        collector.emit(value[SettingsRepository.Keys.BUFFER_PRESET] ?: "normal")
    }
}
