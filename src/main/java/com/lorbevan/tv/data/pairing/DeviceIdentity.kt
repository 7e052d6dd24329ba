package com.lorbevan.tv.data.pairing

/** Alfabeto del código de emparejamiento: sin caracteres que confunden en pantalla. */
private const val CODE_CHARS = "ACDEFGHJKLMNPQRTUVWXY34679"
/**
 * With the 26-symbol alphabet, six characters give 26^6 = 308,915,776 possible codes.
 */
private const val CODE_LENGTH = 6
