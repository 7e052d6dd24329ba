package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ResumeLastChannelCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * Emits for every snapshot, so the same flag repeats when unrelated keys change.
     */
    override suspend fun emit(value: Preferences) {
        // Resuming the last channel is on unless it was explicitly turned off.
        downstream.emit(value[SettingsRepository.Keys.RESUME_LAST_CHANNEL] ?: true)
    }
}
