/*
 * Suspend transform over MutablePreferences that writes the given channel id under LAST_CHANNEL_ID
 * and replaces any earlier value.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastChannelIdTransform(
    private val channelId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.LAST_CHANNEL_ID] = channelId
    }
}
