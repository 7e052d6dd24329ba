package com.lorbevan.tv.ui.theme

import androidx.compose.ui.graphics.Color

val Background = Color(0xFF0B0B0E)
val Surface = Color(0xFF1B1516)
val Border = Color(0x1FFFFFFF)            // white @ 12%
val Ink = Color(0xFFF5F1F1)
val Mute = Color(0xFFB0A19C)
val Dim = Color(0xFF6A5652)
val Accent = Color(0xFFE8262A)
val AccentSecondary = Color(0xFFFF7A45)
/** Warning tone for an account close to expiry; distinct from ErrorColor. */
val AccentGold = Color(0xFFE8B931)
val AccentInk = Color(0xFFFFFFFF)
/**
 * Passed as the dark scheme's error colour, kept distinct from the red Accent.
 */
val ErrorColor = Color(0xFFFFB020)
