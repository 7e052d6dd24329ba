package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.pairing.PairingPayload

/**
 * Estado de la pantalla de emparejamiento que emite [PairingViewModel].
 */
sealed interface PairingUiState {
    /** Trabajando: generando el código o un mensaje de progreso del servidor. */
    data class Connecting(val message: String) : PairingUiState

    /** Código listo para introducirlo en el móvil; se espera a que el móvil envíe algo. */
    data class ShowingCode(val code: String) : PairingUiState

    /** El móvil envió una lista o una guía EPG. */
    data class Ready(val payload: PairingPayload) : PairingUiState

    data class Error(val message: String) : PairingUiState
}
