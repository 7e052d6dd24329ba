package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.data.settings.SavedPlaylist
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * nowEpochSeconds can be passed explicitly to evaluate against a fixed instant.
 */
private fun xtreamRemaining(info: com.lorbevan.tv.data.model.XtreamAccountInfo, nowEpochSeconds: Long = System.currentTimeMillis() / 1000): XtreamRemaining? {
    // Without an expiry date nothing is computed and the caller gets null.
    val exp = info.expDateEpochSeconds ?: return null
    // Clamped at zero so an expired account reports 0 days and 0 hours rather than negative
    // values.
    val secondsLeft = (exp - nowEpochSeconds).coerceAtLeast(0)
    // Example: 90061 seconds left gives 1 day and 1 hour. Leftover minutes and seconds are
    // dropped.
    val days = secondsLeft / 86400
    val hours = (secondsLeft % 86400) / 3600
    val created = info.createdAtEpochSeconds
    val progress = if (created != null) {
        // Share of the span between creation and expiry that is still left.
        val totalSpan = (exp - created).coerceAtMost(365L * 24 * 3600) // span capped at one year
        // Worked example: created 30 days before expiry with 15 days left gives 50. With a span
        // over one year, the cap can push the ratio past 100, and coerceIn clamps it. A zero or
        // negative span gives null progress.
        if (totalSpan > 0) ((secondsLeft.toDouble() / totalSpan.toDouble()) * 100).toInt().coerceIn(0, 100) else null
    } else null
    return XtreamRemaining(days, hours, progress)
}

/** Row divider. */
@Composable
private fun RowDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(com.lorbevan.tv.ui.theme.border))
}

/**
 * Compact text action that lights up white on focus.
 */
@Composable
private fun RowTextButton(label: String, tint: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // focusedScale of 1 keeps the button the same size on focus. Only the colors change.
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = androidx.tv.material3.ButtonDefaults.scale(focusedScale = 1f),
        shape = androidx.tv.material3.ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = androidx.tv.material3.ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = tint,
            focusedContainerColor = Color.White,
            focusedContentColor = com.lorbevan.tv.ui.theme.background,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(label, maxLines = 1, style = MaterialTheme.typography.labelSmall) }
}

/**
 * Toggle button that swaps between "Seleccionar" (neutral) and "Seleccionada" (accent-filled).
 * Focus adds a white ring.
 */
@Composable
private fun SelectToggleButton(isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Focus is tracked here because the ring is drawn by the outer border modifier, not by the
    // Button's own focus colors.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    val bg = if (isSelected) MaterialTheme.colorScheme.primary else com.lorbevan.tv.ui.theme.background
    val fg = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    val ringWidth = if (focused) 2.dp else 1.dp
    val ringColor = if (focused) Color.White else com.lorbevan.tv.ui.theme.border
    Button(
        onClick = onClick,
        modifier = modifier
            .border(width = ringWidth, color = ringColor, shape = shape)
            .onFocusChanged { focused = it.isFocused },
        scale = androidx.tv.material3.ButtonDefaults.scale(focusedScale = 1f),
        shape = androidx.tv.material3.ButtonDefaults.shape(shape = shape),
        colors = androidx.tv.material3.ButtonDefaults.colors(
            containerColor = bg, contentColor = fg,
            // Focus colors match the resting state; the ring carries the focus signal.
            focusedContainerColor = bg, focusedContentColor = fg,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(if (isSelected) "Seleccionada" else "Seleccionar", maxLines = 1, style = MaterialTheme.typography.labelSmall) }
}
