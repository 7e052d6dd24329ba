/*
 * Keeps one EPG batch active for the guide and publishes load progress through uiState.
 * ensureLoaded reuses the batch recorded in the saved import meta when it still fits, and
 * otherwise runs a full import; refresh always imports. Both paths end in adoptBatch, which sets
 * active and builds Ready, so programmesForChannel returns programmes only after a batch has been
 * adopted.
 */
package com.lorbevan.tv.ui.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.epg.EpgRepository
import com.lorbevan.tv.data.settings.EpgImportMeta
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.data.settings.SettingsRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Maximum age of a reused batch, measured from its batchId.
 */
private const val CACHE_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L

/**
 * A reused batch's window must still extend at least this far past now.
 */
private const val MIN_REMAINING_COVERAGE_MILLIS = 24 * 60 * 60 * 1000L

class EpgViewModel(
    private val epgRepository: EpgRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private data class ActiveBatch(val batchId: Long, val windowStart: Long, val windowEnd: Long)

    private val _uiState = MutableStateFlow<EpgUiState>(EpgUiState.NotLoaded)
    val uiState: StateFlow<EpgUiState> = _uiState.asStateFlow()

    /**
     * Set only in adoptBatch; it is null until a batch is adopted, and ensureLoaded resets it to
     * null when it gets no sources.
     */
    private var active: ActiveBatch? = null
    /**
     * These sets record what the current state was loaded for; ensureLoaded compares them to skip
     * repeat loads.
     */
    private var loadedForSourceIds: Set<String> = emptySet()
    private var loadedForChannelIds: Set<String> = emptySet()

    /**
     * Load EPG data for [sources], but only if it isn't already loaded
     * for exactly these sources AND this channel set. If the persisted
     * import meta matches these sources and channels, is less than a day
     * old and still covers at least a day ahead, that batch is reused
     * instead of re-downloading every feed; otherwise a full import runs.
     */
    fun ensureLoaded(sources: List<EpgSource>, wantedChannelIds: Set<String>) {
        // With no sources, every cached marker is cleared, so a later call that has sources always
        // loads again.
        if (sources.isEmpty()) {
            _uiState.value = EpgUiState.NotLoaded
            loadedForSourceIds = emptySet()
            loadedForChannelIds = emptySet()
            active = null
            return
        }
        // Ids are compared as sets, so source order and duplicate ids don't force a reload.
        val currentIds = sources.map { it.id }.toSet()
        // Returns early only when the state is already Ready for the same sets; in the Importing
        // or Error state it loads again.
        if (currentIds == loadedForSourceIds &&
            wantedChannelIds == loadedForChannelIds &&
            _uiState.value is EpgUiState.Ready
        ) {
            return
        }
        viewModelScope.launch {
            val meta = settingsRepository.epgImportMeta()
            val now = System.currentTimeMillis()
            val hasMeta = meta != null
            val sourceMatch = meta != null && currentIds == meta.sourceIds
            val channelMatch = meta != null && wantedChannelIds == meta.channelIds
            // One day, in milliseconds
            val ageOk = meta != null && (now - meta.batchId) < CACHE_MAX_AGE_MILLIS
            // For example, a window ending 30 hours from now passes, while one ending in 20 hours
            // forces an import.
            val coverageOk = meta != null && (meta.windowEndMillis - now) >= MIN_REMAINING_COVERAGE_MILLIS
            val reuse = hasMeta && sourceMatch && channelMatch && ageOk && coverageOk
            android.util.Log.w("EpgGrid", "ensureLoaded: meta=$hasMeta sourceIdsMatch=$sourceMatch channelIdsMatch=$channelMatch ageOk=$ageOk coverageOk=$coverageOk fresh=$reuse sourceIds=$currentIds metaSourceIds=${meta?.sourceIds} wantedCount=${wantedChannelIds.size} metaChannelCount=${meta?.channelIds?.size}")
            if (reuse && meta != null) {
                loadedForSourceIds = currentIds
                loadedForChannelIds = wantedChannelIds
                _uiState.value = adoptBatch(meta.batchId, meta.windowStartMillis, meta.windowEndMillis)
            } else {
                performImport(sources, wantedChannelIds)
            }
        }
    }

    /**
     * Always imports, even when the cache would qualify; an empty source list is ignored and the
     * state is left as it is.
     */
    fun refresh(sources: List<EpgSource>, wantedChannelIds: Set<String>) {
        if (sources.isEmpty()) return
        viewModelScope.launch {
            performImport(sources, wantedChannelIds)
        }
    }

    private suspend fun performImport(sources: List<EpgSource>, wantedChannelIds: Set<String>) {
        val t0 = System.currentTimeMillis()
        android.util.Log.w("EpgGrid", "performImport STARTED (full download+parse+insert)")
        _uiState.value = EpgUiState.Importing(0)
        // Any thrown exception becomes a null outcome and is handled like an unsuccessful import.
        val outcome = runCatching {
            epgRepository.importAll(sources, wantedChannelIds) { progressPercent ->
                _uiState.value = EpgUiState.Importing(progressPercent)
            }
        }.getOrNull()
        android.util.Log.w("EpgGrid", "performImport DONE in ${System.currentTimeMillis() - t0}ms, outcome=$outcome")
        if (outcome == null || !outcome.success) {
            // On failure, the previously adopted batch is shown again if there is one; the saved
            // meta and the loadedFor sets stay unchanged.
            val existing = active
            if (existing != null) {
                _uiState.value = adoptBatch(existing.batchId, existing.windowStart, existing.windowEnd)
            } else {
                _uiState.value = EpgUiState.Error("No se pudo cargar la guía EPG. Comprueba tu conexión.")
            }
            return
        }
        val sourceIds = sources.map { it.id }.toSet()
        // Meta is saved before the batch is adopted, so a later ensureLoaded can reuse this batch
        // instead of importing again.
        settingsRepository.saveEpgImportMeta(
            EpgImportMeta(outcome.batchId, outcome.windowStartMillis, outcome.windowEndMillis, sourceIds, wantedChannelIds),
        )
        loadedForSourceIds = sourceIds
        loadedForChannelIds = wantedChannelIds
        _uiState.value = adoptBatch(outcome.batchId, outcome.windowStartMillis, outcome.windowEndMillis)
    }

    private suspend fun adoptBatch(
        batchId: Long,
        windowStart: Long,
        windowEnd: Long,
    ): EpgUiState {
        // active is set before the lookup, so programmesForChannel uses this batch even if the
        // lookup fails.
        active = ActiveBatch(batchId, windowStart, windowEnd)
        val t0 = System.currentTimeMillis()
        // A failed lookup yields an empty set, which still produces Ready but with no channels
        // marked as having data.
        val channelIdsWithData = runCatching {
            epgRepository.channelIdsWithData(batchId, windowStart, windowEnd)
        }.getOrDefault(emptySet())
        android.util.Log.w("EpgGrid", "adoptBatch channelIdsWithData took ${System.currentTimeMillis() - t0}ms, found ${channelIdsWithData.size}")
        return EpgUiState.Ready(channelIdsWithData, windowStart, windowEnd)
    }

    /**
     * Look up programmes for a single channel on demand, scoped to the
     * currently loaded batch's exact window. Returns an empty list if no
     * batch is currently loaded.
     */
    suspend fun programmesForChannel(channelId: String): List<EpgProgramme> {
        val batch = active ?: return emptyList()
        return epgRepository.programmesForChannel(batch.batchId, channelId, batch.windowStart, batch.windowEnd)
    }
}
