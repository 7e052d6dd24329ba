/*
 * Marks the user as pro, the flag that addEpgSourceEdit requires.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun redeemProEdit(preferences: MutablePreferences) {
    preferences[SettingsRepository.Keys.IS_PRO] = true
}
