/*
 * Deletes one EPG source by its id through the settings repository, so it must be invoked from a
 * coroutine.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.data.settings.SettingsRepository

internal class DeleteEpgSourceAction(
    private val repository: SettingsRepository,
    private val source: EpgSource,
) {
    suspend operator fun invoke() {
        repository.deleteEpgSource(source.id)
    }
}
