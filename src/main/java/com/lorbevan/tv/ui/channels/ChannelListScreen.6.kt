package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.model.Channel

// Lays out the channels in a lazy grid, scrolls to the focused channel and,
// when asked to, requests focus on the grid.
@Composable
private fun ChannelsGrid(
    channels: List<Channel>,
    focusedChannelId: String?,
    favoriteIds: Set<String>,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    queryProgrammes: suspend (String) -> List<EpgProgramme>,
    blockLeft: Boolean = false,
    channelsFocus: FocusRequester? = null,
    autoFocusFirstResult: Boolean = true
) {
    val localFocus = remember { FocusRequester() }
    val gridFocus = channelsFocus ?: localFocus
    val state = rememberLazyGridState()

    val targetIndex = remember(channels, focusedChannelId) {
        if (focusedChannelId != null) {
            // indexOfFirst gives -1 when the id is not in the list, so coerceAtLeast(0) falls back
            // to the first item: an unknown id gives index 0.
            channels.indexOfFirst { it.id == focusedChannelId }
                .coerceAtLeast(0)
        } else {
            0
        }
    }

    // Null only when the list is empty, since targetIndex is never below 0; that case skips the
    // focus request.
    val firstChannelId = channels.getOrNull(targetIndex)?.id

    // Scrolling runs before the focus request so the target item is laid out first.
    LaunchedEffect(channels, targetIndex) {
        runCatching { state.scrollToItem(targetIndex) }

        if (autoFocusFirstResult && firstChannelId != null) {
            // requestFocus throws if the requester is not yet attached to a node; such failures
            // are ignored.
            runCatching { gridFocus.requestFocus() }
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(220.dp),
        state = state,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys must be unique, so two channels with the same id would fail here.
        items(
            channels,
            key = { it.id }
        ) { channel ->
            ChannelsGridItem(
                channel = channel,
                favoriteIds = favoriteIds,
                focusedChannelId = focusedChannelId,
                firstChannelId = firstChannelId,
                gridFocus = gridFocus,
                queryProgrammes = queryProgrammes,
                onChannelSelected = onChannelSelected,
                onToggleFavorite = onToggleFavorite,
                blockLeft = blockLeft
            )
        }
    }
}
