package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.epg.EpgNowNext
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.epg.findNowNext
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.ui.theme.Background

private val NAV_ROW_SHAPE = RoundedCornerShape(10.dp)

@Composable
private fun ChannelCard(
    channel: Channel,
    isFavorite: Boolean,
    isPlaying: Boolean,
    queryProgrammes: suspend (String) -> List<EpgProgramme>,
    onSelected: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    blockLeft: Boolean = false
) {
    // Restarts whenever channel.id changes. The card shows no programme line until the lookup
    // finishes, and also when there is no EPG id or the query throws.
    val nowNext = produceState<EpgNowNext?>(initialValue = null, channel.id) {
        val epgChannelId = channel.epgChannelId
        if (epgChannelId == null) {
            value = null
            return@produceState
        }
        val programmes = runCatching { queryProgrammes(epgChannelId) }.getOrNull()
        // Now/next is computed once against the clock at load time, and is recomputed only when
        // the key changes.
        value = programmes?.let { findNowNext(it, System.currentTimeMillis()) }
    }
    var okDownAt by remember { mutableStateOf(0L) }
    var isFocused by remember { mutableStateOf(false) }
    val highlighted = isFavorite || isPlaying
    // A highlighted card keeps the primary colour when focused, so the white border is what shows
    // focus on it.
    val showBorder = highlighted && isFocused

    Button(
        onClick = onSelected,
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (showBorder) Modifier.border(2.dp, Color.White, NAV_ROW_SHAPE) else Modifier
            )
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { event ->
                // A long press (>= 500 ms) on OK/Enter toggles the favorite instead of selecting
                if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                    when (event.type) {
                        KeyEventType.KeyDown -> {
                            // Auto-repeat KeyDowns while OK is held have repeatCount > 0.
                            // Recording those would keep resetting the start time, so the hold
                            // would never reach 500 ms.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                okDownAt = System.currentTimeMillis()
                            }
                            // Not consumed, so the Button still sees the press.
                            false
                        }
                        KeyEventType.KeyUp -> {
                            // Consuming a long-press KeyUp stops the Button from also firing
                            // onSelected. A short press returns false, so the normal click goes
                            // through.
                            if (System.currentTimeMillis() - okDownAt >= 500L) {
                                onToggleFavorite()
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                } else {
                    false
                }
            },
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = NAV_ROW_SHAPE),
        colors = ButtonDefaults.colors(
            containerColor = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
            contentColor = if (highlighted) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = if (highlighted) MaterialTheme.colorScheme.primary else Color.White,
            focusedContentColor = if (highlighted) MaterialTheme.colorScheme.onPrimary else Background
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = channel.name, maxLines = 1)
            nowNext.value?.now?.let { Text(text = it.title, maxLines = 1) }
        }
    }
}
