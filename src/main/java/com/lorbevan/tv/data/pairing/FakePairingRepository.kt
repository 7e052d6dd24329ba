package com.lorbevan.tv.data.pairing

import android.content.Context
import kotlinx.coroutines.awaitCancellation

/**
 * "Nunca se empareja": `requestCode` devuelve el código derivado de
 * [DeviceIdentity.pairingCode], y `awaitPairing` se queda esperando para siempre
 * (`awaitCancellation`).
 */
class FakePairingRepository(private val context: Context) : PairingRepository {

    override suspend fun requestCode(): String = DeviceIdentity.pairingCode(context)

    /**
     * onProgress is never called. Cancelling the caller ends this with CancellationException.
     */
    override suspend fun awaitPairing(
        code: String,
        onProgress: (String) -> Unit,
    ): PairingPayload = awaitCancellation()
}
