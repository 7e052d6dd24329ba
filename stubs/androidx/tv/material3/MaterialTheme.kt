// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
// Only the members the app calls, handed on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** Marks the tv-material APIs the library calls experimental. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/** Theme over material3's; content colour starts as onBackground. */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground, content = content)
    }
}

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

private val DarkDefaults = androidx.compose.material3.darkColorScheme()

/** The roles the app sets; every other role keeps material3's dark default. */
fun darkColorScheme(
    primary: Color = DarkDefaults.primary,
    onPrimary: Color = DarkDefaults.onPrimary,
    secondary: Color = DarkDefaults.secondary,
    onSecondary: Color = DarkDefaults.onSecondary,
    background: Color = DarkDefaults.background,
    onBackground: Color = DarkDefaults.onBackground,
    surface: Color = DarkDefaults.surface,
    onSurface: Color = DarkDefaults.onSurface,
    onSurfaceVariant: Color = DarkDefaults.onSurfaceVariant,
    error: Color = DarkDefaults.error,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    onSecondary = onSecondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    onSurfaceVariant = onSurfaceVariant,
    error = error,
)
