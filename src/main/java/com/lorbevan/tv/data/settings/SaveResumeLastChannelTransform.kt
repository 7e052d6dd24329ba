/*
 * Suspend transform over MutablePreferences that writes the given flag under RESUME_LAST_CHANNEL
 * and replaces any earlier value.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveResumeLastChannelTransform(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.RESUME_LAST_CHANNEL] = value
    }
}
