package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.ui.theme.Border
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 50 is a percentage of the height, which gives the bar round ends.
 */
private val percentageBarRadius = RoundedCornerShape(50)
private val XtreamProgressStart = Color(0xFF3DDC84)
private val XtreamProgressEnd = Color(0xFF2FBF6E)

// Shows the remaining time, the usage bar and the dates and connections of an account.
@Composable
private fun XtreamAccountInfoRow(info: XtreamAccountInfo) {
    // Recomputed only when info changes, not as time passes while the row stays on screen.
    val remaining = remember(info) { xtreamRemaining(info) }
    // Created once per composition. Dates use the device's default time zone.
    val formatter = remember { SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (remaining != null) {
            // With no percentage, both the bar and the percent label are hidden, but days and
            // hours still show.
            remaining.percentRemaining?.let { r ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .background(Border, percentageBarRadius),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Width is the percentage as a fraction of the track, so 40 fills 0.4 of it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(r / 100f)
                            .height(6.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(XtreamProgressStart, XtreamProgressEnd),
                                ),
                                percentageBarRadius,
                            ),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "${remaining.days} días · ${remaining.hours} h restantes",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                remaining.percentRemaining?.let { pct ->
                    Text(
                        "$pct%",
                        color = XtreamProgressEnd,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Missing dates are dropped, so one date shows with no separator and none gives empty
            // text.
            Text(
                listOfNotNull(
                    info.createdAtEpochSeconds?.let {
                        "Creada ${formatter.format(Date(it * 1000L))}"
                    },
                    info.expDateEpochSeconds?.let {
                        "Caduca ${formatter.format(Date(it * 1000L))}"
                    },
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            )
            // Shown if either count is known. A missing side prints "-", e.g. "Conexiones 2/-".
            if (info.activeConnections != null || info.maxConnections != null) {
                Text(
                    "Conexiones ${info.activeConnections ?: "-"}/${info.maxConnections ?: "-"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}
