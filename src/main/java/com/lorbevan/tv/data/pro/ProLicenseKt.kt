/*
 * Constants fixing the alphabet, length and secret used to generate PRO codes.
 */
@file:JvmName("ProLicenseKt")

package com.lorbevan.tv.data.pro

// Alfabeto sem 0/1/2/5/8/B/I/O/S/Z.
internal const val CODE_CHARS = "ACDEFGHJKLMNPQRTUVWXY34679"

/**
 * Must stay at most 32, the SHA-256 byte count codeFor indexes into.
 */
internal const val CODE_LENGTH = 8

internal const val PRO_SECRET = "PRO_SECRET_PLACEHOLDER"
