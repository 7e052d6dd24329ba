/*
 * When invoked, it stores the entered user agent and then tries to add the M3U list. On success it
 * hands the source to onSaved; otherwise it shows the plan's list-limit error.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.runtime.MutableState
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.settings.SettingsRepository

internal class ManualEntryM3uSave(
    private val settingsRepository: SettingsRepository,
    private val source: PlaylistSource.M3u,
    private val onSaved: (PlaylistSource) -> Unit,
    private val isPro: Boolean,
    private val userAgentDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // The user agent is saved first and stays saved even if the list is then rejected.
        settingsRepository.saveUserAgent(userAgentDelegate.value)
        val added = settingsRepository.addList(source)
        // The field states are not touched on success; only the error is written, and only on
        // rejection.
        if (added) {
            onSaved(source)
        } else {
            errorDelegate.value = listLimitReachedMessage(isPro)
        }
    }
}
