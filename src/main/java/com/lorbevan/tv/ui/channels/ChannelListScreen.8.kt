package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.epg.EpgNowNext
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.ui.common.ChannelLogo

@Composable
private fun SearchView(
    allChannels: List<Channel>,
    query: String,
    onQueryChange: (String) -> Unit,
    favoriteIds: Set<String>,
    focusedChannelId: String?,
    onChannelSelected: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    queryProgrammes: suspend (String) -> List<EpgProgramme>,
) {
    // Channels whose name contains the query, ignoring case; nothing while the query is blank.
    val results = remember(allChannels, query) {
        // A non-blank query is matched as typed, so leading or trailing spaces must also appear in
        // the channel name.
        if (query.isBlank()) emptyList()
        else allChannels.filter { it.name.contains(query, ignoreCase = true) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SearchField(query, onQueryChange)
        Spacer(modifier = Modifier.height(20.dp))

        // The blank check must come first: a blank query also yields an empty result list, so
        // reversing these branches would show "no results" instead of the search hint.
        when {
            query.isBlank() -> Text(
                text = "Escribe para buscar por nombre de canal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            results.isEmpty() -> Text(
                text = "Sin resultados para \"$query\".",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> ChannelsGrid(
                channels = results,
                focusedChannelId = focusedChannelId,
                favoriteIds = favoriteIds,
                onChannelSelected = onChannelSelected,
                onToggleFavorite = onToggleFavorite,
                queryProgrammes = queryProgrammes,
                requestInitialFocus = false,
            )
        }
    }
}

@Composable
private fun ChannelCard(
    channel: Channel,
    isFavorite: Boolean,
    nowNext: State<EpgNowNext?>,
    isFocused: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A click selects the channel, and a long press toggles it as a favourite.
    Button(
        onClick = onClick,
        onLongClick = onToggleFavorite,
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelLogo(
                url = channel.logoUrl,
                size = 26.dp,
                modifier = Modifier.padding(end = 10.dp),
            )
            // Weight 1 gives the text column the remaining width, so long names and titles are cut
            // with an ellipsis and the logo and star stay visible.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Reading the State here, not in the parent, means an EPG update recomposes only
                // this card; with no current programme the card shows just the name.
                val current = nowNext.value?.current
                if (current != null) {
                    Text(
                        text = current.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isFocused) {
                            // The 70% alpha keeps the programme title secondary to the channel
                            // name, using the colour that matches the card's focus state.
                            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (isFavorite) {
                Spacer(Modifier.width(6.dp))
                // The star is decorative, so it has no content description.
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
