/*
 * Stores the buffer preset string unchanged, replacing any earlier value, without validation.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveBufferPresetEdit(
    preferences: MutablePreferences,
    value: String,
) {
    preferences[SettingsRepository.Keys.BUFFER_PRESET] = value
}
