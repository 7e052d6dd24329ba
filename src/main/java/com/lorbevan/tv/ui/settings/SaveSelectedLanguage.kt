/*
 * Suspend function object that passes the chosen language key unchanged to
 * SettingsRepository.saveLanguage; the scope argument is unused.
 */
package com.lorbevan.tv.ui.settings

import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SaveSelectedLanguage(
    private val settingsRepository: SettingsRepository,
    private val key: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settingsRepository.saveLanguage(key)
    }
}
