/*
 * Persists the resume-last-channel setting through SettingsRepository when invoked as a suspend
 * function.
 */
package com.lorbevan.tv.ui.settings

import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SaveResumeLastChannelSetting(
    private val settingsRepository: SettingsRepository,
    private val key: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only exactly "yes" saves true; any other key saves false.
        settingsRepository.saveResumeLastChannel(key == "yes")
    }
}
