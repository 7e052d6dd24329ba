/*
 * When invoked, it tries to add the entered URL as an EPG source. On success it clears the URL
 * field and calls onEpgSaved; otherwise it sets the error text for the current plan.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.runtime.MutableState
import com.lorbevan.tv.data.settings.SettingsRepository

internal class ManualEntryEpgSave(
    private val settingsRepository: SettingsRepository,
    private val url: String,
    private val onEpgSaved: () -> Unit,
    private val isPro: Boolean,
    private val epgUrlDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val added = settingsRepository.addEpgSource(url)
        // A rejected add leaves the typed URL in place, and this path never clears an earlier
        // error on success.
        if (added) {
            epgUrlDelegate.value = ""
            onEpgSaved()
        } else {
            errorDelegate.value = epgLimitReachedMessage(isPro)
        }
    }
}
