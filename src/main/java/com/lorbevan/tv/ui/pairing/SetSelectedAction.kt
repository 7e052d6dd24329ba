/*
 * Suspending action that sets one id's selected flag through the settings repository, so it must
 * run inside a coroutine.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SettingsRepository

internal class SetSelectedAction(
    private val repository: SettingsRepository,
    private val id: String,
    private val selected: Boolean,
) {
    suspend operator fun invoke() {
        repository.setSelected(id, selected)
    }
}
