/*
 * Suspend function object that saves the buffer preset key through SettingsRepository when
 * invoked; the scope argument is ignored.
 */
package com.lorbevan.tv.ui.settings

import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SaveBufferPreset(
    private val settingsRepository: SettingsRepository,
    private val key: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settingsRepository.saveBufferPreset(key)
    }
}
