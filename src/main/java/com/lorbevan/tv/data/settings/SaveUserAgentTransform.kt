/*
 * Suspend transform over MutablePreferences that stores a user agent, or clears the stored one.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveUserAgentTransform(
    private val value: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null, empty or whitespace-only value such as " " removes the key instead of storing a
        // blank agent.
        if (!value.isNullOrBlank()) {
            preferences[SettingsRepository.Keys.USER_AGENT] = value
        } else {
            preferences.remove(SettingsRepository.Keys.USER_AGENT)
        }
    }
}
