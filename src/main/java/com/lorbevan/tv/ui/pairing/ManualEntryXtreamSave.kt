/*
 * When invoked, it stores the entered user agent and then tries to add the Xtream source. On
 * success it passes the source to onSaved; otherwise it shows the plan's list-limit error.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.runtime.MutableState
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.settings.SettingsRepository

internal class ManualEntryXtreamSave(
    private val settingsRepository: SettingsRepository,
    private val source: PlaylistSource.Xtream,
    private val onSaved: (PlaylistSource) -> Unit,
    private val isPro: Boolean,
    private val userAgentDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // The user agent is saved before the add and stays saved even when the source is rejected.
        settingsRepository.saveUserAgent(userAgentDelegate.value)
        val added = settingsRepository.addList(source)
        // On success no field is reset and any earlier error text is left as it was.
        if (added) {
            onSaved(source)
        } else {
            errorDelegate.value = listLimitReachedMessage(isPro)
        }
    }
}
