package com.lorbevan.tv.ui.channels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.playlist.PlaylistFetchException
import com.lorbevan.tv.data.playlist.PlaylistRepository
import com.lorbevan.tv.data.settings.SavedPlaylist
import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChannelListViewModel(
    private val playlistRepository: PlaylistRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<ChannelListUiState>(ChannelListUiState.Loading)
    val uiState: StateFlow<ChannelListUiState> = _uiState.asStateFlow()

    private val _accountInfo = MutableStateFlow<Map<String, XtreamAccountInfo>>(emptyMap())
    /** Estado de la cuenta por id de lista (solo de las listas Xtream ya consultadas). */
    val accountInfo: StateFlow<Map<String, XtreamAccountInfo>> = _accountInfo.asStateFlow()

    private var loadJob: Job? = null

    fun load(lists: List<SavedPlaylist>) {
        // An earlier load still downloading is cancelled, so its old lists cannot finish last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (lists.isEmpty()) {
                _uiState.value = ChannelListUiState.Error("No tienes ninguna lista seleccionada.")
                return@launch
            }

            // Bloque inicial: los canales cacheados, para pintar al instante.
            val initial = lists.map { list ->
                LoadedList(
                    id = list.id,
                    name = list.name,
                    channels = settingsRepository.cachedChannelsFor(list.id),
                    error = null,
                )
            }
            // Cached channels are shown at once, marked as refreshing. Loading appears only when
            // no list has anything cached.
            _uiState.value = if (initial.any { it.channels.isNotEmpty() }) {
                ChannelListUiState.Loaded(initial, isRefreshing = true)
            } else {
                ChannelListUiState.Loading
            }

            // Descarga fresca de todas las listas en paralelo.
            val refreshed = coroutineScope {
                // Each list downloads in parallel, and the results keep the order of lists. One
                // failing list cannot cancel the rest, because fetchAndCache turns its exceptions
                // into an error entry.
                lists.map { list -> async { fetchAndCache(list) } }.map { it.await() }
            }
            _uiState.value = ChannelListUiState.Loaded(refreshed, isRefreshing = false)
        }
        // Account info loads in its own coroutine and never waits for the channel download.
        loadAccountInfo(lists)
    }

    /**
     * Consulta la cuenta de las listas Xtream.
     * Primero pinta lo cacheado y luego lo vuelve a pedir a cada lista.
     */
    private fun loadAccountInfo(lists: List<SavedPlaylist>) {
        val xtream = lists.filter { it.source is PlaylistSource.Xtream }
        // With no Xtream lists, the current map is left untouched.
        if (xtream.isEmpty()) return
        viewModelScope.launch {
            // This replaces the whole map, so entries for lists not passed in this call are
            // dropped.
            _accountInfo.value = xtream.mapNotNull { list ->
                settingsRepository.cachedXtreamInfoFor(list.id)?.let { list.id to it }
            }.toMap()

            coroutineScope {
                xtream.map { list -> async { fetchAccountInfoAndCache(list) } }.awaitAll()
            }
        }
    }

    /** Pide la cuenta a esta lista y guarda el resultado (ignora si el proveedor no la da). */
    private suspend fun fetchAccountInfoAndCache(list: SavedPlaylist) {
        val source = list.source as? PlaylistSource.Xtream ?: return
        // A null result leaves any cached entry in place.
        val info = playlistRepository.fetchAccountInfo(source) ?: return
        settingsRepository.setCachedXtreamInfo(list.id, info)
        _accountInfo.value = _accountInfo.value + (list.id to info)
    }

    /** Vuelve a descargar una lista y actualiza su entrada en el estado. */
    fun reloadList(list: SavedPlaylist) {
        viewModelScope.launch {
            val fresh = fetchAndCache(list)
            // If the state is not Loaded, such as Loading or Error, the result holds only this
            // list.
            val current = (_uiState.value as? ChannelListUiState.Loaded)?.lists ?: emptyList()
            val updated = if (current.any { it.id == list.id }) {
                current.map { if (it.id == list.id) fresh else it }
            } else {
                // A list not yet in the state is appended at the end.
                current + fresh
            }
            _uiState.value = ChannelListUiState.Loaded(updated)
        }

        // Si la lista es Xtream, refresca también su estado de cuenta.
        if (list.source is PlaylistSource.Xtream) {
            viewModelScope.launch { fetchAccountInfoAndCache(list) }
        }
    }

    private suspend fun fetchAndCache(list: SavedPlaylist): LoadedList =
        try {
            val channels = playlistRepository.fetch(list.source)
            settingsRepository.setCachedChannels(list.id, channels)
            LoadedList(list.id, list.name, channels, error = null)
        } catch (e: PlaylistFetchException) {
            // On failure the cache is not overwritten, and the last cached channels are still
            // shown next to the error.
            LoadedList(list.id, list.name, settingsRepository.cachedChannelsFor(list.id), e.message ?: "No se pudo cargar.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoadedList(list.id, list.name, settingsRepository.cachedChannelsFor(list.id), "No se pudo cargar: ${e.message}")
        }
}
