/*
 * Drives the pairing screen's state: startPairing asks the repository for a code, publishes it,
 * then suspends until pairing finishes, turning progress text, the finished payload or a failure
 * message into a single observable state flow. Calling it again cancels the running attempt first.
 */
package com.lorbevan.tv.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbevan.tv.data.pairing.PairingRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the pairing lifecycle: requests a pairing code and waits for the
 * pairing to complete.
 */
class PairingViewModel(
    private val pairingRepository: PairingRepository,
) : ViewModel() {

    /**
     * Starts in Connecting so observers have a value even before startPairing runs.
     */
    private val _uiState = MutableStateFlow<PairingUiState>(
        PairingUiState.Connecting(message = "Generando código…"),
    )
    val uiState: StateFlow<PairingUiState> = _uiState.asStateFlow()

    private var pairingJob: Job? = null

    fun startPairing() {
        // Cancelling the previous job keeps two attempts from writing to the same state.
        pairingJob?.cancel()
        _uiState.value = PairingUiState.Connecting(message = "Generando código…")
        pairingJob = viewModelScope.launch {
            val code = pairingRepository.requestCode()
            _uiState.value = PairingUiState.ShowingCode(code = code)
            try {
                val payload = pairingRepository.awaitPairing(code) { info ->
                    _uiState.value = PairingUiState.Connecting(message = info)
                }
                _uiState.value = PairingUiState.Ready(payload = payload)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                _uiState.value = PairingUiState.Error(
                    message = cause.message ?: "No se pudo emparejar el dispositivo.",
                )
            }
        }
    }

    /**
     * Does not cancel pairingJob, so a later update from that job can replace this Error.
     */
    fun reportFailure(message: String) {
        _uiState.value = PairingUiState.Error(message = message)
    }
}
