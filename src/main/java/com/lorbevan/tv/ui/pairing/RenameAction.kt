/*
 * Suspending action that renames the entry with the given id through the settings repository.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SettingsRepository

internal class RenameAction(
    private val repository: SettingsRepository,
    private val id: String,
    private val newName: String,
) {
    suspend operator fun invoke() {
        repository.rename(id, newName)
    }
}
