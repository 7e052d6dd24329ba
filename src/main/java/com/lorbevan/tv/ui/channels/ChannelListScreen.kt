package com.lorbevan.tv.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.nav.RailSection
import com.lorbevan.tv.ui.theme.Background
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val BROWSE_COLUMN_WIDTH = 320.dp
private val NAV_ROW_SHAPE = RoundedCornerShape(10.dp)
private val FocusedSurface = Color(0xFF2A2224)

@Composable
fun ChannelListScreen(
    viewModel: ChannelListViewModel,
    epgViewModel: EpgViewModel,
    settingsRepository: SettingsRepository,
    section: RailSection,
    homeResetSignal: Int,
    onChannelSelected: (Channel) -> Unit,
    onEscapeToRail: () -> Unit,
    showExitConfirm: Boolean,
    onDismissExitConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val favoriteIds by settingsRepository.favoriteChannelIds.collectAsState(initial = emptySet())
    val scope = rememberCoroutineScope()

    fun toggleFavorite(channel: Channel) {
        // The new value is the inverse of favoriteIds at the moment of the call. Before the
        // repository's first emission, the set is the empty initial value, so every channel counts
        // as not yet a favorite.
        scope.launch { settingsRepository.setFavorite(channel.id, channel.id !in favoriteIds) }
    }

    var openListId by rememberSaveable { mutableStateOf<String?>(null) }
    var openCountry by rememberSaveable { mutableStateOf<String?>(null) }
    var openGroup by rememberSaveable { mutableStateOf<String?>(null) }

    var lastChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    // Text typed in the search box; read by SearchView below.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Set once the start position has been resolved from the last-watched channel.
    var hasResolvedInitialPosition by remember { mutableStateOf(false) }

    // Every change of homeResetSignal resets the open list, country and group;
    // the first run is skipped.
    var skipNextHomeReset by remember { mutableStateOf(true) }
    LaunchedEffect(homeResetSignal) {
        if (skipNextHomeReset) {
            // The first run happens on initial composition. Skipping it keeps the list, country
            // and group restored by rememberSaveable instead of wiping them straight away.
            skipNextHomeReset = false
        } else {
            openListId = null
            openCountry = null
            openGroup = null
        }
    }

    val countryRowFocusRequester = remember { FocusRequester() }
    val groupRowFocusRequester = remember { FocusRequester() }
    val channelFirstItemFocusRequester = remember { FocusRequester() }
    val contentFocusRequester = remember { FocusRequester() }

    // The zone is saved across recreation and is updated only by the onFocusChanged handlers on
    // each column and the grid.
    var focusZone by rememberSaveable { mutableStateOf(FocusZone.CHANNELS) }

    val focusManager = LocalFocusManager.current

    val uiStateValue = uiState
    // Lists stay empty while loading or on error. The restore effect below therefore waits until a
    // Loaded state arrives.
    val lists = (uiStateValue as? ChannelListUiState.Loaded)?.lists ?: emptyList()
    val allChannels = remember(lists) { lists.flatMap { it.channels } }

    // Once the lists are loaded, open the list, country and group that hold the
    // last-watched channel.
    LaunchedEffect(lists) {
        if (hasResolvedInitialPosition) return@LaunchedEffect
        if (lists.isEmpty()) return@LaunchedEffect
        // The flag is set before the suspending read. A restart of this effect from a new lists
        // value then returns early instead of resolving a second time, and the restore runs at
        // most once per composition.
        hasResolvedInitialPosition = true
        // If there is no stored channel, the effect returns and every open selection stays null,
        // so the single-entry fallbacks below apply.
        val hasLastChannelId = settingsRepository.lastChannelId.first()
            ?: return@LaunchedEffect
        lastChannelId = hasLastChannelId

        // This takes the first list, then the first country, then the first group in iteration
        // order that holds the channel. A channel found in several groups opens the earliest one.
        val match = lists.firstNotNullOfOrNull { list ->
            list.countryNodes.flatMap { node ->
                node.groups.entries.map { (groupName, channels) -> Triple(list.id, node.name, groupName) to channels }
            }.firstOrNull { (_, channels) -> channels.any { it.id == hasLastChannelId } }?.first
        }
        if (match != null) {
            openListId = match.first
            openCountry = match.second
            openGroup = match.third
        }
    }

    // Without an explicit choice, fall back to the only list, country or group.
    val selectedListId = openListId ?: lists.singleOrNull()?.id
    // An openListId that no longer matches any loaded list gives a null list, and the countries,
    // groups and channels below all become empty.
    val selectedList = lists.find { it.id == selectedListId }
    val countryNodes = selectedList?.countryNodes ?: emptyList()
    val selectedCountry = openCountry ?: countryNodes.singleOrNull()?.name
    val selectedCountryNode = countryNodes.find { it.name == selectedCountry }
    val groupEntries = selectedCountryNode?.groups?.entries?.toList() ?: emptyList()
    val selectedGroup = openGroup ?: groupEntries.singleOrNull()?.key
    // This is empty whenever no group resolves, including when the country has several groups and
    // none is chosen yet.
    val channels = selectedCountryNode?.groups?.get(selectedGroup) ?: emptyList()

    val hasMultipleLists = lists.size > 1
    // A count above one is needed before a column appears. Single entries are chosen implicitly
    // and need no column.
    val hasMultipleCountries = selectedList != null && countryNodes.size > 1
    val hasMultipleGroups = selectedCountryNode != null && groupEntries.size > 1

    val allNavColumns = buildList {
        if (hasMultipleLists) add(NavColumn.LIST)
        if (hasMultipleCountries) add(NavColumn.COUNTRY)
        if (hasMultipleGroups) add(NavColumn.GROUP)
    }
    // Never show more than two navigation columns at once; keep the most
    // specific ones.
    val navColumns = allNavColumns.takeLast(2)
    val showListColumn = NavColumn.LIST in navColumns
    val showCountryColumn = NavColumn.COUNTRY in navColumns
    val showGroupColumn = NavColumn.GROUP in navColumns

    // BACK closes the exit confirmation while it is showing, otherwise returns to the rail.
    BackHandler {
        // The confirmation dialog takes priority, and BACK leaves for the rail only when no dialog
        // is showing.
        if (showExitConfirm) onDismissExitConfirm() else onEscapeToRail()
    }

    val title = when {
        section == RailSection.SEARCH -> "Buscar"
        section == RailSection.FAVORITES -> "Favoritos"
        // Without a resolved group, the country name is shown, then the list name only when there
        // are several lists, then a generic label.
        selectedGroup == null -> when {
            selectedCountryNode != null -> selectedCountryNode.name
            selectedList != null && lists.size > 1 -> selectedList.name
            else -> "Mis canales"
        }

        else -> selectedGroup
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                        Background
                    ),
                    radius = 1100f
                )
            )
            .padding(32.dp)
            .then(
                // In Search and Favorites, D-pad left goes back to the rail.
                if (section == RailSection.SEARCH || section == RailSection.FAVORITES)
                    Modifier.onPreviewKeyEvent { event ->
                        if (event.key == Key.DirectionLeft &&
                            event.type == KeyEventType.KeyDown
                        ) {
                            // Only the first key-down escapes to the rail. Auto-repeats from a
                            // held key are still consumed, so holding left neither fires the
                            // escape twice nor moves focus.
                            if (event.nativeKeyEvent.repeatCount == 0) onEscapeToRail()
                            true
                        } else {
                            false
                        }
                    }
                else
                    Modifier
            )
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Mantén pulsado OK sobre un canal para marcarlo como favorito.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(modifier = Modifier.height(16.dp))

        when (val currentState = uiState) {
            is ChannelListUiState.Loading ->
                Text(
                    text = "Cargando canales…",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge
                )

            is ChannelListUiState.Error ->
                Text(
                    text = currentState.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge
                )

            is ChannelListUiState.Loaded ->
                if (section == RailSection.SEARCH) {
                    SearchView(
                        allChannels,
                        searchQuery,
                        { searchQuery = it },
                        favoriteIds,
                        lastChannelId,
                        { channel ->
                            lastChannelId = channel.id
                            // lastChannelId is updated first, so the grid highlights the chosen
                            // channel when this screen is shown again.
                            onChannelSelected(channel)
                        },
                        ::toggleFavorite,
                        epgViewModel::programmesForChannel,
                    )
                } else if (section == RailSection.FAVORITES) {
                    // Favorites follow the order of allChannels, not the order in which they were
                    // marked. The same id found in several lists appears once per occurrence.
                    val favorites = allChannels.filter { it.id in favoriteIds }
                    if (favorites.isEmpty()) {
                        Text(
                            text = "Aún no tienes canales favoritos — mantén pulsado OK sobre uno para añadirlo.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    } else {
                        ChannelsGrid(
                            channels = favorites,
                            lastChannelId = lastChannelId,
                            favoriteIds = favoriteIds,
                            onChannelSelected = { channel ->
                                lastChannelId = channel.id
                                onChannelSelected(channel)
                            },
                            onToggleFavorite = ::toggleFavorite,
                            programmesFor = epgViewModel::programmesForChannel,
                        )
                    }
                } else {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // Browse rails on the left, channel grid on the right. D-pad left
                        // on the leftmost rail goes back to the app rail.
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .focusRequester(contentFocusRequester)
                                .onPreviewKeyEvent { event ->
                                    val leftmostZone = when {
                                        showListColumn -> FocusZone.LISTS
                                        showCountryColumn -> FocusZone.COUNTRIES
                                        showGroupColumn -> FocusZone.GROUPS
                                        else -> null
                                    }
                                    if (event.key == Key.DirectionLeft &&
                                        event.type == KeyEventType.KeyDown &&
                                        focusZone == leftmostZone
                                    ) {
                                        // The escape fires once per press, and repeats are
                                        // swallowed, for the same reason as in Search and
                                        // Favorites.
                                        if (event.nativeKeyEvent.repeatCount == 0) onEscapeToRail()
                                        true
                                    } else {
                                        false
                                    }
                                }
                        ) {
                            if (showListColumn) {
                                LazyColumn(
                                    modifier = Modifier
                                        .width(BROWSE_COLUMN_WIDTH)
                                        .fillMaxHeight()
                                        .onFocusChanged { if (it.hasFocus) focusZone = FocusZone.LISTS }
                                ) {
                                    items(currentState.lists, key = { it.id }) { list ->
                                        NavListRow(
                                            list.name,
                                            "${list.channels.size} canales",
                                            list.id == selectedListId,
                                            {
                                                // Country and group names are looked up inside the
                                                // chosen list, so they are cleared rather than
                                                // carried over to a list where they may not exist.
                                                openListId = list.id
                                                openCountry = null
                                                openGroup = null
                                            }
                                        )
                                    }
                                }
                            }

                            if (showCountryColumn) {
                                LazyColumn(
                                    modifier = Modifier
                                        .width(BROWSE_COLUMN_WIDTH)
                                        .fillMaxHeight()
                                        .onFocusChanged { if (it.hasFocus) focusZone = FocusZone.COUNTRIES }
                                ) {
                                    // Country names serve as lazy keys. LazyColumn rejects
                                    // duplicate keys, so names must be unique within a list.
                                    itemsIndexed(countryNodes, key = { _, node -> node.name }) { index, node ->
                                        NavListRow(
                                            node.name,
                                            "${node.groups.values.sumOf { it.size }} canales",
                                            node.name == selectedCountry,
                                            {
                                                // The group name belongs to the previous country, so
                                                // it is cleared.
                                                openCountry = node.name
                                                openGroup = null
                                            },
                                            modifier = if (index == 0)
                                                Modifier.focusRequester(countryRowFocusRequester)
                                            else
                                                Modifier
                                        )
                                    }
                                }
                            }

                            if (showGroupColumn) {
                                LazyColumn(
                                    modifier = Modifier
                                        .width(BROWSE_COLUMN_WIDTH)
                                        .fillMaxHeight()
                                        .onFocusChanged { if (it.hasFocus) focusZone = FocusZone.GROUPS }
                                ) {
                                    itemsIndexed(groupEntries, key = { _, entry -> entry.key }) { index, (name, groupChannels) ->
                                        NavListRow(
                                            name,
                                            "${groupChannels.size} canales",
                                            name == selectedGroup,
                                            { openGroup = name },
                                            modifier = if (index == 0)
                                                Modifier.focusRequester(groupRowFocusRequester)
                                            else
                                                Modifier
                                        )
                                    }
                                }
                            }

                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .onFocusChanged { if (it.hasFocus) focusZone = FocusZone.CHANNELS }
                            ) {
                                ChannelsGrid(
                                    channels = channels,
                                    lastChannelId = lastChannelId,
                                    favoriteIds = favoriteIds,
                                    onChannelSelected = { channel ->
                                        lastChannelId = channel.id
                                        onChannelSelected(channel)
                                    },
                                    onToggleFavorite = ::toggleFavorite,
                                    programmesFor = epgViewModel::programmesForChannel,
                                    initialFocusRequester = channelFirstItemFocusRequester,
                                )
                            }
                        }
                    }
                }
        }
    }
}
