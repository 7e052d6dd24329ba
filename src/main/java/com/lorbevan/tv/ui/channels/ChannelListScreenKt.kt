package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.CountryNode
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.nav.VerticalDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Upper bound for the width of each browse column. */
private val BROWSE_COLUMN_WIDTH = 320.dp

/**
 * Lays out up to three browse columns (lists, countries, groups) followed by the channel grid.
 * Each one records its FocusZone when it gains focus.
 */
@Composable
private fun BoxWithConstraintsScope.ChannelListBoxContent(
    showLists: Boolean,
    focusZone: MutableState<FocusZone>,
    showCountries: Boolean,
    hasLists: Boolean,
    showGroups: Boolean,
    hasCountries: Boolean,
    hasGroups: Boolean,
    onBack: () -> Unit,
    groupFr: FocusRequester,
    countryFr: FocusRequester,
    listFr: FocusRequester,
    selectedGroupState: MutableState<String?>,
    selectedCountryState: MutableState<String?>,
    selectedListState: MutableState<String?>,
    ui: ChannelListUiState,
    activeListId: String?,
    countries: List<CountryNode>,
    selectedCountry: String?,
    country: CountryNode?,
    selectedGroup: String?,
    channelsFr: FocusRequester,
    channels: List<Channel>,
    lastPlayedId: MutableState<String>,
    onChannelPlay: (Channel) -> Unit,
    scope: CoroutineScope,
    repository: SettingsRepository,
    favoriteIds: State<Set<String>>,
    model: EpgViewModel,
) {
    // Each browse column takes 30 % of the available width, capped at BROWSE_COLUMN_WIDTH.
    val colWidth = (maxWidth * 0.3f).coerceAtMost(BROWSE_COLUMN_WIDTH)
    // At 960 dp of width each browse column is 288 dp, while at 1280 dp the 384 dp share is capped
    // to 320 dp.
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each column passes leftKeyModifier a flag that is true only when no column to its left
        // has content. The lists column always passes true; countries pass it when there are no
        // lists; groups when there are neither lists nor countries.
        if (showLists) {
            Box(
                Modifier
                    .width(colWidth)
                    .fillMaxHeight()
                    .then(
                        leftKeyModifier(
                            onBack, showGroups, showCountries, showLists,
                            hasLists, focusZone, groupFr, countryFr, listFr,
                            selectedGroupState, selectedCountryState, selectedListState, true,
                        )
                    )
                    .onFocusChanged { if (it.hasFocus) focusZone.value = FocusZone.LIST },
                contentAlignment = Alignment.TopStart,
            ) {
                // The cast throws unless ui is ChannelListUiState.Loaded, so showLists must only
                // be true for a loaded state.
                val lists = (ui as ChannelListUiState.Loaded).lists
                // The handler is remembered so the column gets the same lambda across
                // recompositions until one of the keys changes.
                val onListSelected: (LoadedList) -> Unit = remember(
                    selectedListState, selectedCountryState, selectedGroupState, hasCountries,
                ) {
                    { loaded ->
                        selectedListState.value = loaded.id
                        // Picking a list clears the country and group choices, so neither keeps
                        // pointing into the previously selected list.
                        selectedCountryState.value = null
                        selectedGroupState.value = null
                        if (hasCountries) {
                            // Focus moves on to the countries column only when it has entries.
                            // runCatching keeps a failing requestFocus, such as on an unattached
                            // requester, from escaping the click handler.
                            runCatching { countryFr.requestFocus() }
                        }
                    }
                }
                ListsColumn(
                    lists,
                    activeListId,
                    onListSelected,
                    listFr,
                )
            }
            VerticalDivider()
        }

        if (showCountries) {
            Box(
                Modifier
                    .width(colWidth)
                    .fillMaxHeight()
                    .then(
                        leftKeyModifier(
                            onBack, showGroups, showCountries, showLists,
                            hasLists, focusZone, groupFr, countryFr, listFr,
                            selectedGroupState, selectedCountryState, selectedListState, !hasLists,
                        )
                    )
                    .onFocusChanged { if (it.hasFocus) focusZone.value = FocusZone.COUNTRY },
                contentAlignment = Alignment.TopStart,
            ) {
                val onCountrySelected: (String) -> Unit = remember(
                    selectedCountryState, selectedGroupState, hasGroups,
                ) {
                    { code ->
                        selectedCountryState.value = code
                        // A new country invalidates the chosen group, which belongs to the old
                        // country's group map.
                        selectedGroupState.value = null
                        if (hasGroups) {
                            runCatching { groupFr.requestFocus() }
                        }
                    }
                }
                CountriesColumn(
                    activeListId,
                    countries,
                    selectedCountry,
                    onCountrySelected,
                    countryFr,
                )
            }
            VerticalDivider()
        }

        if (showGroups) {
            Box(
                Modifier
                    .width(colWidth)
                    .fillMaxHeight()
                    .then(
                        leftKeyModifier(
                            onBack, showGroups, showCountries, showLists,
                            hasLists, focusZone, groupFr, countryFr, listFr,
                            selectedGroupState, selectedCountryState, selectedListState,
                            !hasLists && !hasCountries,
                        )
                    )
                    .onFocusChanged { if (it.hasFocus) focusZone.value = FocusZone.GROUP },
                contentAlignment = Alignment.TopStart,
            ) {
                // With no country selected, the groups column gets an empty map.
                val groups = country?.groups ?: emptyMap()
                val onGroupSelected: (String) -> Unit = remember(selectedGroupState) {
                    { group ->
                        selectedGroupState.value = group
                        runCatching { channelsFr.requestFocus() }
                    }
                }
                CategoriesColumn(
                    selectedCountry,
                    groups,
                    selectedGroup,
                    onGroupSelected,
                    groupFr,
                )
            }
            VerticalDivider()
        }

        // The channel area takes whatever width the visible browse columns leave over.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(
                    leftKeyModifier(
                        onBack, showGroups, showCountries, showLists,
                        hasLists, focusZone, groupFr, countryFr, listFr,
                        selectedGroupState, selectedCountryState, selectedListState,
                        !hasLists && !hasCountries && !hasGroups,
                    )
                )
                .onFocusChanged { if (it.hasFocus) focusZone.value = FocusZone.CHANNELS },
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty channel list shows a hint instead of the grid.
            if (channels.isEmpty()) {
                Text(
                    "Elige una opción a la izquierda para ver sus canales.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            } else {
                // Reading both state values here lets a change to either recompose the grid.
                val lastPlayed = lastPlayedId.value
                val favorites = favoriteIds.value
                val onPlay = remember(lastPlayedId, onChannelPlay) {
                    { channel: Channel ->
                        lastPlayedId.value = channel.id
                        onChannelPlay(channel)
                    }
                }

                fun toggleFavorite(channel: Channel) {
                    scope.launch {
                        val current = favoriteIds.value
                        // The new set is computed from the value read when the coroutine runs.
                        // With {a, b}, toggling b stores {a} and toggling c stores {a, b, c}.
                        repository.setFavoriteIds(
                            if (channel.id in current) current - channel.id else current + channel.id
                        )
                    }
                }

                val onToggleFavorite = remember(scope, repository, favoriteIds) { ::toggleFavorite }
                val onRequestEpg = remember(model) { model::requestEpg }

                // The boolean tells the grid whether any browse column is visible to its left.
                ChannelsGrid(
                    channels,
                    lastPlayed,
                    favorites,
                    onPlay,
                    onToggleFavorite,
                    onRequestEpg,
                    showLists || showCountries || showGroups,
                    channelsFr,
                )
            }
        }
    }
}
