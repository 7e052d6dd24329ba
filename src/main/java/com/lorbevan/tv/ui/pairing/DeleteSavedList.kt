/*
 * Deletes the settings entry stored under a source id through the repository; it suspends, so
 * callers need a coroutine.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SettingsRepository

private suspend fun deleteSavedList(settingsRepository: SettingsRepository, sourceId: String) {
    settingsRepository.delete(sourceId)
}
