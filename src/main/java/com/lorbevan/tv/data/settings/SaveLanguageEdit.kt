/*
 * Stores the language string unchanged, overwriting any earlier value.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLanguageEdit(
    preferences: MutablePreferences,
    value: String,
) {
    preferences[SettingsRepository.Keys.LANGUAGE] = value
}
