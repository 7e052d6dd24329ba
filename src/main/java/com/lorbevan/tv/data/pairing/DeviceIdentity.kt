package com.lorbevan.tv.data.pairing

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** Alfabeto del código de emparejamiento: sin caracteres que confunden en pantalla. */
private const val CODE_CHARS = "ACDEFGHJKLMNPQRTUVWXY34679"
/**
 * With the 26-symbol alphabet, six characters give 26^6 = 308,915,776 possible codes.
 */
private const val CODE_LENGTH = 6

/** Identidad estable de este dispositivo. */
object DeviceIdentity {
    /**
     * Código de emparejamiento de este dispositivo: [CODE_LENGTH] caracteres de [CODE_CHARS]
     * derivados del hash SHA-256 de ANDROID_ID, así que no cambia entre arranques.
     */
    fun pairingCode(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val hash = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        return buildString {
            repeat(CODE_LENGTH) { index -> append(CODE_CHARS[(hash[index].toInt() and 0xFF) % CODE_CHARS.length]) }
        }
    }
}
