/*
 * Appends an EPG source to the list serialized in preferences, but only for pro users (a missing
 * flag counts as not pro) and only while the list is below its cap; a refusal sets the caller's
 * flag to false and writes nothing.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import java.net.URI
import kotlin.jvm.internal.Ref

internal fun addEpgSourceEdit(
    added: Ref.BooleanRef,
    repository: SettingsRepository,
    name: String?,
    url: String,
    preferences: MutablePreferences,
) {
    if (preferences[SettingsRepository.Keys.IS_PRO] != true) {
        added.element = false
        return
    }
    val current = repository.parseEpgSources(preferences[SettingsRepository.Keys.EPG_SOURCES])
    // A full list is refused, so this path never pushes the count past MAX_EPG_SOURCES.
    if (current.size >= SettingsRepository.MAX_EPG_SOURCES) {
        added.element = false
        return
    }
    val newSource =
        EpgSource(
            id = System.currentTimeMillis().toString(),
            // Fall back to the URL's host, then to a generic label, when no name is given
            name = name?.takeIf { it.isNotBlank() } ?: runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Fuente EPG",
            url = url,
        )
    preferences[SettingsRepository.Keys.EPG_SOURCES] = repository.serializeEpgSources(current + newSource)
}
