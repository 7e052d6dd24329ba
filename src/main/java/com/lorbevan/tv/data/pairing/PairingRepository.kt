package com.lorbevan.tv.data.pairing

/** Abstrae "pedir un código de emparejamiento" + "esperar a que el celular
 *  mande la lista". Dos implementaciones: [FakePairingRepository] y
 *  [RealPairingRepository]. */
interface PairingRepository {
    /** Devuelve el código de emparejamiento del dispositivo. */
    suspend fun requestCode(): String

    /**
     * Espera (poll/suspensión) hasta que el código sea canjeado, devolviendo
     * lo que el celular mandó. [onProgress] recibe mensajes cortos de estado
     * para la pantalla de emparejamiento.
     */
    suspend fun awaitPairing(code: String, onProgress: (String) -> Unit): PairingPayload
}
