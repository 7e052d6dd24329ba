/*
 * Wraps content in the tv MaterialTheme using a fixed dark palette and LorbeVanTypography.
 */
package com.lorbevan.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Roles not set here keep the darkColorScheme defaults, and AccentGold is not mapped into the
 * scheme.
 */
private val LorbeVanColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = AccentInk,
    secondary = AccentSecondary,
    onSecondary = AccentInk,
    background = Background,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    onSurfaceVariant = Mute,
    error = ErrorColor
)

@Composable
fun LorbeVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LorbeVanColorScheme,
        typography = LorbeVanTypography,
        content = content
    )
}
