/*
 * Shows a full-screen, self-refreshing view of recent logcat output on the TV. Once a second
 * EduLogOverlay pulls the latest lines from EduLogReader, drops noise lines, stores the rest in
 * state and scrolls to the newest. Each line is rendered by LogLine, which parses it with the
 * shared regex into a ParsedLogLine and draws priority, time, tag and message in colour. Lines the
 * regex can't match are kept and drawn raw, so reader error text still shows. The header shows the
 * filtered line count and a pulsing live marker, and an empty list switches to a notice instead.
 */
package com.lorbevan.tv.debug

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.lorbevan.tv.ui.theme.Accent
import com.lorbevan.tv.ui.theme.AccentSecondary
import com.lorbevan.tv.ui.theme.Border
import com.lorbevan.tv.ui.theme.Dim
import com.lorbevan.tv.ui.theme.Ink
import com.lorbevan.tv.ui.theme.Mute
import com.lorbevan.tv.ui.theme.Surface
import kotlinx.coroutines.delay

internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

/**
 * Matches logcat's time format, as in the sample above parseLogLine: group 1 is date plus time,
 * group 2 the one-letter priority, group 3 the tag up to the parenthesised pid, and group 4 the
 * message; the pid itself is matched but not captured.
 */
private val LOG_LINE_REGEX =
    Regex("""^(\d{2}-\d{2}\s+\d{2}:\d{2}:\d{2}\.\d{3})\s+([VDIWEF])/(\S+?)\s*\(\s*\d+\):\s?(.*)$""")

@Composable
fun EduLogOverlay() {
    // Holds the filtered lines of the latest poll; reassigning it each second recomposes the
    // header count and the list.
    var lines by remember { mutableStateOf<List<String>>(emptyList()) }
    val listState = rememberLazyListState()

    // Keyed on Unit so the poll loop starts once when the overlay enters composition and is
    // cancelled at the delay when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            lines = EduLogReader.readRecentLines(1000)
                .filter { !isNoiseLine(parseLogLine(it)) }
            // Targets the last log line, not the trailing spacer item at index lines.size; an
            // empty list clamps to 0, and 250 lines scroll to index 249. Because this runs on
            // every poll, any manual scroll is undone within a second.
            listState.scrollToItem((lines.size - 1).coerceAtLeast(0))
            delay(1000)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .padding(28.dp)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Surface.copy(alpha = 0.92f), RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp))
        ) {
            // Counts the lines left after noise filtering, not the raw logcat output.
            EduLogHeader(lineCount = lines.size)
            Box(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp)) {
                // Empty only when logcat printed nothing or every line was noise, since a reader
                // failure still yields one message line.
                if (lines.isEmpty()) {
                    EmptyState()
                } else {
                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // No keys are given, so each LogLine's remembered parse is tied to its
                        // position and recomputed when the text at that position changes.
                        items(lines) { LogLine(it) }
                        // Small gap after the last line; the auto-scroll stops just before it.
                        item { Spacer(Modifier.height(4.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Builds the title row, with the live marker and line count on the left and the close hint on the
 * right, above a 1.dp divider.
 */
@Composable
private fun EduLogHeader(lineCount: Int) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "EduLog",
                    style = TextStyle(
                        brush = Brush.linearGradient(listOf(Accent, AccentSecondary)),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp
                    )
                )
                Spacer(Modifier.width(14.dp))
                LivePulseDot()
                Spacer(Modifier.width(16.dp))
                Text(
                    "$lineCount líneas",
                    color = Mute,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // A 999.dp corner radius is larger than any height this pill gets, which gives it
            // fully rounded ends.
            Box(
                Modifier
                    .border(1.dp, Border, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    "ATRÁS PARA CERRAR",
                    color = Mute,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.5.sp
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
    }
}

/**
 * Alpha runs from 0.25 to 1 over 900 ms and then back, so one full blink takes 1800 ms for as long
 * as the dot stays composed.
 */
@Composable
private fun LivePulseDot() {
    val transition = rememberInfiniteTransition(label = "edulog-pulse")
    val alpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "edulog-pulse-alpha"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).alpha(alpha).background(Accent, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            "LIVE",
            color = Accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Shown when there are no lines to display; the note says the system may not let the app read
 * logcat.
 */
@Composable
private fun EmptyState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "SIN LÍNEAS",
                color = Mute,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Puede que este Fire OS no deje leer logcat desde la app.",
                color = Dim,
                fontSize = 12.sp
            )
        }
    }
}

// 11-10 03:33:25.038 E/MotionService( 3069): message...
private fun parseLogLine(raw: String): ParsedLogLine? {
    // Any line not in the time format yields null, including the reader's own error line.
    val m = LOG_LINE_REGEX.find(raw) ?: return null
    val (timestamp, priority, tag, message) = m.destructured
    // The priority group matches exactly one of VDIWEF, so [0] gives that letter as a Char; the
    // sample above gives priority E and tag MotionService.
    return ParsedLogLine(timestamp, priority[0], tag, message)
}

private fun isNoiseLine(parsed: ParsedLogLine?): Boolean {
    // Unparsed lines are never noise, so raw and error lines survive filtering.
    if (parsed == null) return false
    // chatty lines are always dropped, while libc lines are dropped only when they carry the
    // property access-denied message.
    if (parsed.tag == "chatty") return true
    return parsed.tag == "libc" && "Access denied finding property" in parsed.message
}

/**
 * Verbose and any unexpected letter fall through to Dim, and E and F share Accent.
 */
private fun colorForPriority(priority: Char): Color = when (priority) {
    'I' -> Ink
    'W' -> AccentSecondary
    'D' -> Mute
    'E', 'F' -> Accent
    else -> Dim
}

@Composable
internal fun LogLine(raw: String) {
    // Parsed once per distinct raw text at this slot rather than on every recomposition.
    val parsed = remember(raw) { parseLogLine(raw) }
    // Unmatched text is shown whole, in Dim monospace and with no columns.
    if (parsed == null) {
        Text(
            raw,
            modifier = Modifier.padding(vertical = 1.dp),
            color = Dim,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
        return
    }
    val priorityColor = colorForPriority(parsed.priority)
    Row(Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .background(priorityColor.copy(alpha = 0.16f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            Text(
                parsed.priority.toString(),
                color = priorityColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            parsed.time.substringAfter(" "),
            modifier = Modifier.width(82.dp),
            color = Dim,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Clip,
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        Text(
            parsed.tag,
            modifier = Modifier.width(120.dp),
            color = Mute,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        // Only error and fatal messages take the priority colour; other messages stay Ink, so only
        // the badge marks their level.
        val messageColor =
            if (parsed.priority == 'E' || parsed.priority == 'F') priorityColor else Ink
        Text(
            parsed.message,
            modifier = Modifier.weight(1f),
            color = messageColor,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
