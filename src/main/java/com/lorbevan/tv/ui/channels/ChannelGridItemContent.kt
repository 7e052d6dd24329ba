/*
 * Builds the per-index content lambda for a lazy channel grid. Each index reads one channel and
 * checks its id against the favorite, focused and target ids, then draws a ChannelCard. The
 * programme lookup and blockLeft are passed through unchanged.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.model.Channel

/**
 * The select and favorite callbacks are bound to this channel and remembered per callback and
 * channel. They are rebuilt only when either changes, not on every recomposition.
 */
fun ChannelGridItemContent(
    items: List<Channel>,
    favoriteIds: Set<String>,
    focusedChannelId: String?,
    targetChannelId: String?,
    focusRequester: FocusRequester,
    queryProgrammes: suspend (String) -> List<EpgProgramme>,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    blockLeft: Boolean,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val channel = items[index]
    val isFavorite = channel.id in favoriteIds
    val isFocused = channel.id == focusedChannelId
    // Only the target channel's card receives the focus requester.
    val modifier = if (channel.id == targetChannelId) Modifier.focusRequester(focusRequester) else Modifier
    ChannelCard(
        channel,
        isFavorite,
        isFocused,
        queryProgrammes,
        remember(onChannelSelected, channel) { { onChannelSelected(channel) } },
        remember(onToggleFavorite, channel) { { onToggleFavorite(channel) } },
        modifier,
        blockLeft,
    )
}
