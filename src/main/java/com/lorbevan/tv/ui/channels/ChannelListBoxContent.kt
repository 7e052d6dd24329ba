/*
 * Lays out the channel browser as one horizontal row: up to three fixed-width navigation columns
 * (loaded lists, countries, groups), each shown only when its flag is set, followed by a channel
 * grid that fills the remaining width. Selection state and focus requesters belong to the caller.
 * Picking an entry in a column writes its state, clears the picks in the columns to its right and
 * can move focus to the next column. Each column box reports its FocusZone when it gains focus and
 * wraps itself in leftKeyModifier. NavListRow draws a single row in those columns, with its own
 * focus colours and D-pad handling.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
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
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.CountryNode
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.nav.VerticalDivider
import com.lorbevan.tv.ui.theme.Background
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Upper bound for the width of each browse column. */
private val BROWSE_COLUMN_WIDTH = 320.dp

/**
 * Each column gets 30 % of maxWidth, capped at BROWSE_COLUMN_WIDTH. At 1280 dp that is 384 dp,
 * capped to 320 dp; at 960 dp it is 288 dp. The last leftKeyModifier argument is true for the
 * lists column, for countries only without lists, for groups only without lists or countries, and
 * for the grid only when none of the three has entries.
 */
@Composable
internal fun BoxWithConstraintsScope.ChannelListBoxContent(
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
    // Column order is fixed as lists, countries, groups, then channels, and each hidden column
    // takes no space.
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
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
                // The cast throws if ui is any other state, so showLists may only be true while ui
                // is Loaded.
                val lists = (ui as ChannelListUiState.Loaded).lists
                // Choosing a list clears the country and group picks, so the lower columns never
                // keep a choice made under the previous list. Focus jumps to the country column
                // only when there are countries to show.
                val onListSelected: (LoadedList) -> Unit = remember(
                    selectedListState, selectedCountryState, selectedGroupState, hasCountries,
                ) {
                    { loaded ->
                        selectedListState.value = loaded.id
                        selectedCountryState.value = null
                        selectedGroupState.value = null
                        if (hasCountries) {
                            // runCatching absorbs the exception requestFocus throws when the
                            // requester is not attached to a composed node, for example when the
                            // country column is hidden.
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
                // Choosing a country clears the group pick. Focus moves on only when the country
                // has groups.
                val onCountrySelected: (String) -> Unit = remember(
                    selectedCountryState, selectedGroupState, hasGroups,
                ) {
                    { code ->
                        selectedCountryState.value = code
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
                // With no country picked, the groups column receives an empty map and shows no
                // rows.
                val groups = country?.groups ?: emptyMap()
                // A repeated pick of the open group neither changes state nor moves focus.
                val onGroupSelected: (String) -> Unit = remember(selectedGroupState) {
                    { group ->
                        // Focus that comes back to the open group stays on it; a newly chosen
                        // group hands it to the grid.
                        if (group != selectedGroupState.value) {
                            selectedGroupState.value = group
                            runCatching { channelsFr.requestFocus() }
                        }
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

        // weight(1f) gives the channel area whatever width the shown columns leave, so it shrinks
        // to about 10 % once all three columns take their 30 %.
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
            // With no channels, a hint asking the user to pick an option on the left replaces the
            // grid.
            if (channels.isEmpty()) {
                Text(
                    "Elige una opción a la izquierda para ver sus canales.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            } else {
                // Reading both state values here subscribes this composition, so the grid's
                // highlight and favourite marks update when either changes.
                val lastPlayed = lastPlayedId.value
                val favorites = favoriteIds.value
                // The id is recorded before onChannelPlay runs, so the grid marks the channel as
                // last played even if playback never starts.
                val onPlay = remember(lastPlayedId, onChannelPlay) {
                    { channel: Channel ->
                        lastPlayedId.value = channel.id
                        onChannelPlay(channel)
                    }
                }

                // Membership is read when the coroutine runs, and the opposite value is written. A
                // channel already in favoriteIds is removed; any other channel is added.
                fun toggleFavorite(channel: Channel) {
                    scope.launch {
                        val current = favoriteIds.value
                        repository.setFavorite(
                            channel.id, channel.id !in current
                        )
                    }
                }

                // Remembering the reference gives the grid a stable callback for as long as scope,
                // repository and favoriteIds stay the same.
                val onToggleFavorite = remember(scope, repository, favoriteIds) { ::toggleFavorite }
                val onRequestEpg = remember(model) { model::programmesForChannel }

                // The boolean tells the grid whether any navigation column is shown to its left.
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

/** Shape of the navigation rows and of their focus border. */
private val NAV_ROW_SHAPE = RoundedCornerShape(10.dp)

/** Selects a loaded list and clears the group and type picks below it. */
private fun BoxScope.selectLoadedList(
    moveFocus: Boolean,
    selectedListId: MutableState<String?>,
    selectedGroup: MutableState<String?>,
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    list: LoadedList,
) {
    // Setting the list clears both lower picks. Picking list "a" after group "g" and type "t"
    // leaves group and type null.
    selectedListId.value = list.id
    selectedGroup.value = null
    selectedType.value = null
    // When moveFocus is false, focus stays on the row that was clicked.
    if (moveFocus) {
        runCatching { focusRequester.requestFocus() }
    }
}

/** Selects a group and clears the type pick below it. */
private fun BoxScope.selectGroup(
    moveFocus: Boolean,
    selectedGroup: MutableState<String?>,
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    group: String,
) {
    // A new group always resets the type, even if it equals the current group.
    selectedGroup.value = group
    selectedType.value = null
    if (moveFocus) {
        runCatching { focusRequester.requestFocus() }
    }
}

/** Selects a type and always moves focus on. */
private fun BoxScope.selectType(
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    type: String,
) {
    // Unlike the other select helpers, this one has no flag: the focus request is made on every
    // call.
    selectedType.value = type
    runCatching { focusRequester.requestFocus() }
}

/** Remembers the clicked channel before handing it on. */
private fun onChannelClick(
    onChannelSelected: (Channel) -> Unit,
    lastChannelId: MutableState<String?>,
    channel: Channel,
) {
    // The id is stored before the handler runs, so the handler already sees the new last-clicked
    // channel.
    lastChannelId.value = channel.id
    onChannelSelected(channel)
}

/**
 * A single focusable row: a title that can shrink on the left and trailing text on the right.
 * selected marks the active entry. isFirst and isLast stop the D-pad at the ends of the column.
 */
@Composable
internal fun NavListRow(
    title: String,
    trailingText: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingColor: Color = MaterialTheme.colorScheme.primary,
    isFirst: Boolean = false,
    isLast: Boolean = false,
) {
    // Tracked locally because the colours below depend on focus together with selected.
    var focused by remember { mutableStateOf(false) }
    // focusFill is true on a white focused row that is not selected. emphasized is true on a row
    // that is both selected and focused.
    val focusFill = focused && !selected
    val emphasized = selected && focused
    // scale 1f keeps focused rows at their normal size, so neighbouring rows in a narrow column do
    // not overlap.
    Button(
        onClick = onClick,
        scale = ButtonDefaults.scale(
            focusedScale = 1f,
        ),
        // Transparent at rest; primary for the active row, white for the
        // focused one.
        colors = ButtonDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = if (selected) MaterialTheme.colorScheme.primary else Color.White,
            focusedContentColor = if (selected) MaterialTheme.colorScheme.onPrimary else Background,
        ),
        shape = ButtonDefaults.shape(shape = NAV_ROW_SHAPE),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        modifier = modifier
            .fillMaxWidth()
            .then(if (emphasized) Modifier.border(2.dp, Color.White, NAV_ROW_SHAPE) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                when {
                    // Right activates the row on key-up and is always consumed.
                    event.key == Key.DirectionRight -> {
                        // Key-down is consumed too, so the focus system never moves right on its
                        // own. The click fires once, on release.
                        if (event.type == KeyEventType.KeyUp) onClick()
                        true
                    }
                    // Up from the first or down from the last row stops
                    // (consumed, nothing downstream moves).
                    event.key == Key.DirectionUp && isFirst -> true
                    event.key == Key.DirectionDown && isLast -> true

                    else -> false
                }
            },
    ) {
        // weight(1f) lets the title take the free width and pushes the trailing text to the right
        // edge.
        Text(
            text = title,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // On a selected or focus-filled row, Unspecified makes the trailing text inherit the
        // button's content colour, so it stays readable on primary or white. Otherwise it uses
        // trailingColor.
        Text(
            text = trailingText,
            color = if (selected || focusFill) Color.Unspecified else trailingColor,
            maxLines = 1,
        )
    }
}
