/*
 * Derives a PRO code from a device code plus PRO_SECRET via SHA-256, and accepts entered codes
 * after normalizing case and spaces.
 */
package com.lorbevan.tv.data.pro

import java.security.MessageDigest

/**
 * Validação local do plano PRO por código.
 */
object ProLicense {
    fun codeFor(deviceCode: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val input = "$deviceCode:$PRO_SECRET".toByteArray(Charsets.UTF_8)
        val hash = digest.digest(input)

        return buildString {
            repeat(CODE_LENGTH) { index ->
                val value = hash[index].toInt() and 0xFF
                // Each leading hash byte, read unsigned, picks a character modulo the 26-character
                // alphabet: 0xC8 = 200 gives 200 % 26 = 18, 'W'.
                append(CODE_CHARS[value % CODE_CHARS.length])
            }
        }
    }

    fun isValid(deviceCode: String, enteredCode: String): Boolean {
        // Removes only spaces, so hyphens or other separators make the match fail.
        val normalized = enteredCode.trim().uppercase().replace(" ", "")
        return normalized == codeFor(deviceCode)
    }
}
