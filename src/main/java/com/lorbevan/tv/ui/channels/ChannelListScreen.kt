/*
 * Presents a channel browser for a TV remote. It narrows the loaded channel lists by list, country
 * and group, and shows the chosen group's channels in a grid, with separate Search and Favorites
 * views over all channels. ChannelListScreen keeps the open list, country, group and last-watched
 * id in saveable state and derives the visible columns from them. It passes those state holders to
 * the column composables and to the left-key helpers, which change them and move focus back column
 * by column toward the app rail. Each column asks for focus one frame after it is composed, and a
 * long OK press on a card toggles a favorite in SettingsRepository.
 */
package com.lorbevan.tv.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.epg.EpgNowNext
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.epg.findNowNext
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.CountryNode
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.common.ChannelLogo
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.nav.RailSection
import com.lorbevan.tv.ui.theme.Background
import com.lorbevan.tv.ui.theme.Border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ChannelCard uses this for both the button shape and its focus border, so the border follows the
 * same rounded corners.
 */
private val NAV_ROW_SHAPE = RoundedCornerShape(10.dp)
private val FocusedSurface = Color(0xFF2A2224)

/**
 * Root of the screen. It collects the UI state and favorite ids, keeps navigation state in
 * rememberSaveable so it survives recreation, and resolves the start position once from the saved
 * last channel. It then branches on section: Search and Favorites work on the flattened channel
 * list, and any other section shows the browse columns and grid. The Search and Favorites
 * selection paths store the channel id in lastChannelId before calling onChannelSelected.
 */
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
    // Recomposes on every new state from the view model; Loading, Error and Loaded are handled
    // further down.
    val uiState by viewModel.uiState.collectAsState()
    // The initial emptySet means no card shows as a favorite until the repository flow emits. The
    // State object is kept as well, so it can be passed down and read at call time.
    val favoriteIdsState = settingsRepository.favoriteChannelIds.collectAsState(initial = emptySet())
    val favoriteIds by favoriteIdsState
    val scope = rememberCoroutineScope()

    // Reads favoriteIds when the launched block runs, so it flips the current state: a channel in
    // the set is written as not favorite, and one outside it as favorite. The write runs in the
    // composition's scope, which is cancelled when the screen leaves composition.
    fun toggleFavorite(channel: Channel) {
        scope.launch { settingsRepository.setFavorite(channel.id, channel.id !in favoriteIds) }
    }

    // A null here means no explicit choice, and the fallbacks further down then pick the single
    // entry at that level. The MutableState holders themselves, not just their values, are handed
    // to the box content and helpers so they can change them.
    val openListIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var openListId by openListIdState
    val openCountryState = rememberSaveable { mutableStateOf<String?>(null) }
    var openCountry by openCountryState
    val openGroupState = rememberSaveable { mutableStateOf<String?>(null) }
    var openGroup by openGroupState

    // Empty until a channel is played or restored.
    val lastChannelIdState = rememberSaveable { mutableStateOf("") }
    var lastChannelId by lastChannelIdState
    // Text typed in the search box; read by SearchView below.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Set once the start position has been resolved from the last-watched channel.
    var hasResolvedInitialPosition by remember { mutableStateOf(false) }

    // Every change of homeResetSignal resets the open list, country and group;
    // the first run is skipped.
    var skipNextHomeReset by remember { mutableStateOf(true) }
    // Keyed on homeResetSignal, so it runs once on entry and again for every new value.
    // skipNextHomeReset uses remember, not rememberSaveable, so after recreation the first run is
    // skipped again and a restored selection is kept.
    LaunchedEffect(homeResetSignal) {
        if (skipNextHomeReset) {
            skipNextHomeReset = false
        } else {
            openListId = null
            openCountry = null
            openGroup = null
        }
    }

    // One requester per focus target. They go to the columns and to the left-key helpers so focus
    // can be moved between the columns and the grid.
    val countryRowFocusRequester = remember { FocusRequester() }
    val groupRowFocusRequester = remember { FocusRequester() }
    val channelGridFocusRequester = remember { FocusRequester() }
    val listRowFocusRequester = remember { FocusRequester() }

    // Starts in the channel grid. goBackOneLevel reads it to decide what a D-pad left press does.
    val focusZone = rememberSaveable { mutableStateOf(FocusZone.CHANNELS) }

    val focusManager = LocalFocusManager.current

    // Any state other than Loaded gives no lists, so every selection derived below resolves to
    // null or empty.
    val lists = (uiState as? ChannelListUiState.Loaded)?.lists ?: emptyList()
    // Rebuilt only when lists changes. Search and Favorites use it and ignore list, country and
    // group; a channel present in several lists appears once per list.
    val allChannels = remember(lists) { lists.flatMap { it.channels } }

    // Once the lists are loaded, open the list, country and group that hold the
    // last-watched channel.
    LaunchedEffect(lists) {
        // Acts only the first time lists is non-empty. The flag is set before the suspending read,
        // so a later change of lists never moves the user again, even when no saved channel is
        // found.
        if (hasResolvedInitialPosition) return@LaunchedEffect
        if (lists.isEmpty()) return@LaunchedEffect
        hasResolvedInitialPosition = true
        // Takes only the first value of the repository flow. If it is null, nothing is opened and
        // no later attempt is made.
        val savedLastChannelId = settingsRepository.lastChannelId.first()
            ?: return@LaunchedEffect
        lastChannelId = savedLastChannelId

        // Searches lists in order, then each country's groups in map order, and keeps the first
        // group holding the saved id as (list id, country name, group name). Example: if the id
        // sits in group News of country Spain in list A and also in list B, list A is checked
        // first, so A/Spain/News opens.
        val match = lists.firstNotNullOfOrNull { list ->
            list.countryNodes.flatMap { node ->
                node.groups.entries.map { (groupName, channels) -> Triple(list.id, node.name, groupName) to channels }
            }.firstOrNull { (_, channels) -> channels.any { it.id == savedLastChannelId } }?.first
        }
        // With no match the open state stays null and the single-entry fallbacks below decide what
        // is shown.
        if (match != null) {
            openListId = match.first
            openCountry = match.second
            openGroup = match.third
        }
    }

    // Without an explicit choice, fall back to the only list, country or group.
    val selectedListId = openListId ?: lists.singleOrNull()?.id
    val selectedList = lists.find { it.id == selectedListId }
    val countryNodes = selectedList?.countryNodes ?: emptyList()
    val selectedCountry = openCountry ?: countryNodes.singleOrNull()?.name
    val selectedCountryNode = countryNodes.find { it.name == selectedCountry }
    val groupEntries = selectedCountryNode?.groups?.entries?.toList() ?: emptyList()
    val selectedGroup = openGroup ?: groupEntries.singleOrNull()?.key
    val channels = selectedCountryNode?.groups?.get(selectedGroup) ?: emptyList()

    // A column is worth showing only when its level offers more than one choice; the country and
    // group checks also need a resolved parent.
    val hasMultipleLists = lists.size > 1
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
        if (showExitConfirm) onDismissExitConfirm() else onEscapeToRail()
    }

    // Search and Favorites use fixed titles. In browse mode an open group names the screen;
    // without one, the title falls back to the country name, then the list name when there are
    // several lists, else a generic title. Example: one list, Spain chosen, no group yet gives
    // "Spain".
    val title = when {
        section == RailSection.SEARCH -> "Buscar"
        section == RailSection.FAVORITES -> "Favoritos"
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
                            // Only the first key-down of a hold escapes; repeats are still
                            // consumed. Because every left key-down returns true, focus never
                            // moves left within these two views.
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

        // Loading and Error show one line of text each; Error shows the state's message as is.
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
                    // Arguments follow SearchView's parameter order. The selection lambda stores
                    // the channel id before calling onChannelSelected, so later compositions of
                    // the grid target that channel.
                    SearchView(
                        allChannels,
                        searchQuery,
                        { searchQuery = it },
                        favoriteIds,
                        lastChannelId,
                        { channel ->
                            lastChannelId = channel.id
                            onChannelSelected(channel)
                        },
                        ::toggleFavorite,
                        epgViewModel::programmesForChannel,
                    )
                } else if (section == RailSection.FAVORITES) {
                    // Keeps the order of allChannels; the grid below targets the last-watched
                    // favorite, or the first one when that id is not among them.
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
                            focusedChannelId = lastChannelId,
                            favoriteIds = favoriteIds,
                            onChannelSelected = { channel ->
                                lastChannelId = channel.id
                                onChannelSelected(channel)
                            },
                            onToggleFavorite = ::toggleFavorite,
                            queryProgrammes = epgViewModel::programmesForChannel,
                        )
                    }
                } else {
                    // The state holders for the open list, country, group and last channel are
                    // passed as MutableState, so the browse content and helpers change them
                    // directly.
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // Browse columns on the left, channel grid on the right. D-pad left goes
                        // back one column, and from the leftmost to the app rail.
                        ChannelListBoxContent(
                            showListColumn, focusZone, showCountryColumn, hasMultipleLists, showGroupColumn,
                            hasMultipleCountries, hasMultipleGroups, onEscapeToRail,
                            groupRowFocusRequester, countryRowFocusRequester, listRowFocusRequester,
                            openGroupState, openCountryState, openListIdState, currentState, selectedListId,
                            countryNodes, selectedCountry, selectedCountryNode, selectedGroup,
                            channelGridFocusRequester, channels, lastChannelIdState, onChannelSelected,
                            scope, settingsRepository, favoriteIdsState, epgViewModel,
                        )
                    }
                }
        }
    }
}

// Helpers of the channel list screen: toggling a channel's favorite state, reading and writing the
// screen's focus and selection state, and the left-key handling that moves focus back one column.
internal fun toggleFavorite(scope: CoroutineScope, repository: SettingsRepository, state: State<Set<String>>, channel: Channel) {
        // Reads the favorite set through the State when the coroutine runs. Example: if id "a" is
        // in the set, it calls setFavorite("a", false); otherwise it calls setFavorite("a", true).
        scope.launch { repository.setFavorite(channel.id, channel.id !in favoriteIds(state)) }
    }

private fun openListId(state: MutableState<String?>): String? = state.value

private fun openCountry(state: MutableState<String?>): String? = state.value

private fun openGroup(state: MutableState<String?>): String? = state.value

private fun selectedChannelId(state: MutableState<String?>): String? = state.value

private fun selectedGroup(state: MutableState<String?>): String? = state.value

private fun wantsListColumn(state: MutableState<Boolean>): Boolean = state.value

private fun setWantsListColumn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showListColumn(state: MutableState<Boolean>): Boolean = state.value

private fun setShowListColumn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusZone(state: MutableState<FocusZone>): FocusZone = state.value

private fun favoriteIds(state: State<Set<String>>): Set<String> = state.value

private fun setOpenListId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setOpenCountry(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setOpenGroup(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedChannelId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Handles one D-pad left press in browse mode, choosing the step from focusZone. From the grid it
 * only moves focus to the nearest visible column; from a column it first clears that level's open
 * choice. Every requestFocus is wrapped in runCatching, so a requester that no shown column holds
 * does nothing instead of throwing.
 */
private fun goBackOneLevel(
    showGroupColumn: Boolean,
    showCountryColumn: Boolean,
    showListColumn: Boolean,
    wantsListColumnValue: Boolean,
    focusZone: MutableState<FocusZone>,
    groupFocus: FocusRequester,
    countryFocus: FocusRequester,
    listFocus: FocusRequester,
    openGroup: MutableState<String?>,
    openCountry: MutableState<String?>,
    openListId: MutableState<String?>,
) {
    when (focusZone(focusZone)) {
        // Group is tried before country before list, so focus lands on the visible column nearest
        // the grid; with no column shown nothing happens.
        FocusZone.CHANNELS -> when {
            showGroupColumn -> runCatching { groupFocus.requestFocus() }
            showCountryColumn -> runCatching { countryFocus.requestFocus() }
            showListColumn -> runCatching { listFocus.requestFocus() }
            else -> Unit
        }
        FocusZone.GROUP -> {
            setOpenGroup(openGroup, null)
            // Leaving the group column closes the open group and moves focus to the country column.
            runCatching { countryFocus.requestFocus() }
        }
        FocusZone.COUNTRY -> {
            // When the list has only one country, clearing openCountry changes nothing visible,
            // because selectedCountry falls back to that country. Focus moves to the list column
            // only when wantsListColumnValue is true.
            setOpenCountry(openCountry, null)
            if (wantsListColumnValue) runCatching { listFocus.requestFocus() }
        }
        // Clears the open list without moving focus.
        FocusZone.LIST -> setOpenListId(openListId, null)
    }
}

/**
 * Stores the channel id before the callback, so the id is already set while onSelect runs.
 * selectChannelFromList follows the same order.
 */
private fun selectChannelFromGroup(
    onSelect: (Channel) -> Unit,
    selectedChannelId: MutableState<String?>,
    channel: Channel,
) {
    setSelectedChannelId(selectedChannelId, channel.id)
    onSelect(channel)
}

private fun selectChannelFromList(
    onSelect: (Channel) -> Unit,
    selectedChannelId: MutableState<String?>,
    channel: Channel,
) {
    setSelectedChannelId(selectedChannelId, channel.id)
    onSelect(channel)
}

// Consumes every left key-down. Only the first press of a hold acts: at the true edge it escapes
// to the rail, otherwise it goes back one column.
internal fun leftKeyModifier(
    onEscapeToRail: () -> Unit,
    showGroupColumn: Boolean,
    showCountryColumn: Boolean,
    showListColumn: Boolean,
    wantsListColumnValue: Boolean,
    focusZone: MutableState<FocusZone>,
    groupFocus: FocusRequester,
    countryFocus: FocusRequester,
    listFocus: FocusRequester,
    openGroup: MutableState<String?>,
    openCountry: MutableState<String?>,
    openListId: MutableState<String?>,
    isTrueEdge: Boolean,
): Modifier = Modifier.onPreviewKeyEvent { event ->
    if (event.key != Key.DirectionLeft || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Auto-repeats of a held key are ignored here. isTrueEdge comes from the caller and decides
    // between leaving for the rail and stepping back one column.
    if (event.nativeKeyEvent.repeatCount == 0) {
        if (isTrueEdge) onEscapeToRail() else goBackOneLevel(
            showGroupColumn,
            showCountryColumn,
            showListColumn,
            wantsListColumnValue,
            focusZone,
            groupFocus,
            countryFocus,
            listFocus,
            openGroup,
            openCountry,
            openListId,
        )
    }
    // Every left key-down is consumed, whether or not it acted, so while this modifier is attached
    // the focus system never moves focus left on its own.
    true
}

// Helpers for the channel list screen: a row with a title, subtitle and chevron,
// and the column of lists that keeps the selected one in view and focused.

@Composable
private fun NavListRowContent(
    selected: Boolean,
    countLine: String,
    dimmed: Boolean,
    countColor: Color,
    name: String,
) {
    // The name takes the remaining width and ellipsizes on one line, followed by the count text
    // and a chevron; bold marks the selected row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = countLine,
            style = MaterialTheme.typography.labelSmall,
            // Selected rows sit on the primary fill; dimmed rows fade toward the background.
            color = if (selected) {
                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            } else {
                if (dimmed) {
                    Background.copy(alpha = 0.7f)
                } else {
                    countColor
                }
            },
        )
        Spacer(Modifier.width(4.dp))
        // The chevron follows the same colour rules as the count, except that an unselected,
        // undimmed chevron uses onSurfaceVariant instead of countColor.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) {
                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            } else {
                if (dimmed) {
                    Background.copy(alpha = 0.7f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            },
        )
    }
}

/**
 * Column of loaded lists. It scrolls to the selected list whenever lists or selectedId change and
 * takes focus one frame after entering composition. On re-entry, focusRestorer brings focus back
 * inside and falls back to the row at stableSelectedIndex. A row's click calls onListSelected; the
 * column never stores the selection itself.
 */
@Composable
internal fun ListsColumn(
    lists: List<LoadedList>,
    selectedId: String?,
    onListSelected: (LoadedList) -> Unit,
    listFocus: FocusRequester,
) {
    val listState = rememberLazyListState()

    // Fallback target for the focus restorer
    val fallbackFocus = remember { FocusRequester() }

    // Index of the selected list, or 0 when it isn't found.
    val stableSelectedIndex = remember(lists, selectedId) {
        // indexOfFirst gives -1 for a null or unknown id, and coercing to 0 makes the first row
        // the scroll and fallback target; an empty list also gives 0.
        lists.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    }

    // Scroll the selected list into view
    LaunchedEffect(lists, selectedId) {
        runCatching { listState.scrollToItem(stableSelectedIndex) }
    }

    // Take focus when the column enters composition
    LaunchedEffect(Unit) {
        // requestFocus throws if listFocus is not yet attached to a modifier; that failure is
        // swallowed. Keyed on Unit, so it runs once per entry, not when lists or selectedId
        // change.
        withFrameNanos {} // the rows that can take the focus are laid out in the first frame
        runCatching { listFocus.requestFocus() }
    }

    LazyColumn(
        modifier = Modifier
            .focusRequester(listFocus)
            .focusRestorer { fallbackFocus },
        state = listState,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        itemsIndexed(items = lists, key = { _, list -> list.id }) { index, list ->
            val isSelected = list.id == selectedId

            // The selected item is where focus returns when the column is re-entered.
            val isNativeRestoreCandidate = index == stableSelectedIndex

            // Trailing text example: 120 channels with an error gives "120 ch · stale", no
            // channels with an error gives "Offline", and no channels without one gives "Empty".
            // Rows are keyed by list id.
            NavListRow(
                selected = isSelected,
                modifier = if (isNativeRestoreCandidate) {
                    Modifier.focusRequester(fallbackFocus)
                } else {
                    Modifier
                },
                onClick = { onListSelected(list) },
                title = list.name,
                trailingText = if (list.channels.size > 0) {
                    "${list.channels.size} ch${if (list.error != null) " · stale" else ""}"
                } else if (list.error != null) {
                    "Offline"
                } else {
                    "Empty"
                },
                trailingColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// A column of countries that scrolls to the selected one and requests focus
// for its group whenever the parent list changes.
@Composable
internal fun CountriesColumn(
    parentListId: String?,
    nodes: List<CountryNode>, selectedName: String?,
    onCountrySelected: (String) -> Unit, countryFocus: FocusRequester,
) {
    val state = rememberLazyListState()
    val fallbackFocus = remember { FocusRequester() }
    // As in the list column, a null or unknown name gives index 0.
    val selectedIndex = remember(nodes, selectedName) {
        nodes.indexOfFirst { it.name == selectedName }.coerceAtLeast(0)
    }
    // Scrolls again when the parent list or the selected country changes; a change to nodes alone
    // does not restart it.
    LaunchedEffect(parentListId, selectedName) {
        runCatching { state.scrollToItem(selectedIndex) }
    }
    // Keyed on the parent list, so switching lists pulls focus into the country column again,
    // while choosing a country does not.
    LaunchedEffect(parentListId) {
        // requestFocus throws if the column is not yet attached; runCatching drops that failure.
        withFrameNanos {} // the rows that can take the focus are laid out in the first frame
        runCatching { countryFocus.requestFocus() }
    }
    LazyColumn(
        Modifier
            .focusRequester(countryFocus)
            .focusRestorer { fallbackFocus },
        state,
        PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Rows are keyed by country name. The count is the total over all groups: groups of 10 and
        // 5 channels give "15 canales".
        itemsIndexed(items = nodes, key = { _, it -> it.name }) { index, node ->
            val isSelected = node.name == selectedName
            // Only the selected row carries fallbackFocus, which focusRestorer falls back
            // to when no child was focused before.
            NavListRow(
                title = node.name,
                selected = isSelected,
                onClick = { onCountrySelected(node.name) },
                modifier = if (index == selectedIndex) Modifier.focusRequester(fallbackFocus) else Modifier,
                trailingText = "${node.groups.values.sumOf { it.size }} canales",
            )
        }
    }
}

/**
 * Column of groups for one country. Unlike the other columns it draws its own rows, and focusing a
 * row selects its group, so moving the D-pad through the groups changes the grid as focus passes.
 * Focus is requested one frame after composition and again whenever the parent country changes.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun CategoriesColumn(
    parentCountryName: String?,
    grouped: Map<String, List<Channel>>,
    selectedGroup: String?,
    onGroupSelected: (String) -> Unit,
    groupFocus: FocusRequester,
) {
    // Copies the map entries into a list once per map, so rows can be read by index and keyed by
    // group name.
    val channelsGrouped = remember(grouped) { grouped.entries.toList() }
    val groupsListState = rememberLazyListState()
    val fallbackFocus = remember { FocusRequester() }
    val selectedGroupIndex = remember(channelsGrouped, selectedGroup) {
        channelsGrouped.indexOfFirst { it.key == selectedGroup }.coerceAtLeast(0)
    }

    // Scrolls again only when the parent country or the selected group changes.
    LaunchedEffect(parentCountryName, selectedGroup) {
        runCatching { groupsListState.scrollToItem(selectedGroupIndex) }
    }

    LaunchedEffect(parentCountryName) {
        withFrameNanos {} // the rows that can take the focus are laid out in the first frame
        runCatching { groupFocus.requestFocus() }
    }

    LazyColumn(
        modifier = Modifier
            .focusRequester(groupFocus)
            .focusRestorer { fallbackFocus },
        state = groupsListState,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        items(count = channelsGrouped.size, key = { channelsGrouped[it].key }) { index ->
            val entry = channelsGrouped[index]
            val name = entry.key
            // Focus flag for this row; it is remembered inside the item, so it follows the row's
            // key.
            var focused by remember { mutableStateOf(false) }
            // The selected group is where focus is restored when the column is re-entered
            val restoreModifier = if (index == selectedGroupIndex) Modifier.focusRequester(fallbackFocus) else Modifier
            val selected = selectedGroup == name
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        when {
                            // Selected is checked before focused, so a row that is both keeps the
                            // selected colour.
                            selected -> Color(0xFF2A2D3A)
                            focused -> Color(0xFF1E2028)
                            else -> Color.Transparent
                        },
                    )
                    .clickable { onGroupSelected(name) }
                    .then(restoreModifier)
                    .onFocusChanged {
                        focused = it.isFocused
                        if (it.isFocused) onGroupSelected(name)
                    }
                    .focusable()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    color = if (selected) Color(0xFF58A6FF) else Color.White,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Number of channels in the group, drawn in a smaller, muted style.
                Text(
                    text = entry.value.size.toString(),
                    color = Color(0xFF8B949E),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

// Lays out the channels in a lazy grid, scrolls to the focused channel and,
// when asked to, requests focus on the grid.
@Composable
internal fun ChannelsGrid(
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
    // Uses the caller's requester when one is given, so other code can move focus into this grid;
    // otherwise a private one.
    val localFocus = remember { FocusRequester() }
    val gridFocus = channelsFocus ?: localFocus
    val state = rememberLazyGridState()

    // Example: a focusedChannelId that is not in channels gives -1, coerced to 0; a null id also
    // gives 0, so the first channel is the target.
    val targetIndex = remember(channels, focusedChannelId) {
        if (focusedChannelId != null) {
            channels.indexOfFirst { it.id == focusedChannelId }
                .coerceAtLeast(0)
        } else {
            0
        }
    }

    // Null only when channels is empty, which also skips the focus request below.
    val targetChannelId = channels.getOrNull(targetIndex)?.id

    // Restarts when channels or the target index change: it scrolls first, then waits a frame and
    // requests focus. With autoFocusFirstResult false, as in search, the grid scrolls but leaves
    // focus where it is, so typing in the field is not interrupted.
    LaunchedEffect(channels, targetIndex) {
        runCatching { state.scrollToItem(targetIndex) }

        if (autoFocusFirstResult && targetChannelId != null) {
            withFrameNanos {} // after the columns that take the focus on entry, so the grid keeps it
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
        // Cells are keyed by channel id. ChannelGridItemContent supplies the content lambda for
        // each index from the shared list, the favorites, the target id and the grid's requester.
        items(
            channels.size,
            key = { channels[it].id },
            itemContent = ChannelGridItemContent(
                items = channels,
                favoriteIds = favoriteIds,
                focusedChannelId = focusedChannelId,
                targetChannelId = targetChannelId,
                focusRequester = gridFocus,
                queryProgrammes = queryProgrammes,
                onChannelSelected = onChannelSelected,
                onToggleFavorite = onToggleFavorite,
                blockLeft = blockLeft
            )
        )
    }
}

/**
 * Card for one channel with its current programme title. Favorite or playing cards keep the
 * primary fill whether focused or not, so a white border is their only focus cue; other cards turn
 * white when focused. The preview key handler times the OK press to tell a tap from a long press.
 */
@Composable
internal fun ChannelCard(
    channel: Channel,
    isFavorite: Boolean,
    isPlaying: Boolean,
    queryProgrammes: suspend (String) -> List<EpgProgramme>,
    onSelected: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    blockLeft: Boolean = false
) {
    // Keyed only on channel.id, so the now/next result is computed once per channel while the card
    // stays. A channel without an EPG id, or a failed query, leaves it null and shows no programme
    // line.
    val nowNext = produceState<EpgNowNext?>(initialValue = null, channel.id) {
        val epgChannelId = channel.epgChannelId
        if (epgChannelId == null) {
            value = null
            return@produceState
        }
        val programmes = runCatching { queryProgrammes(epgChannelId) }.getOrNull()
        // findNowNext receives the time at the moment the result is computed.
        value = programmes?.let { findNowNext(it, System.currentTimeMillis()) }
    }
    var okDownAt by remember { mutableStateOf(0L) }
    var isFocused by remember { mutableStateOf(false) }
    val highlighted = isFavorite || isPlaying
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
                            // Only the first key-down of a hold sets the start time, so
                            // auto-repeat does not restart it; the key-down itself is never
                            // consumed.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                okDownAt = System.currentTimeMillis()
                            }
                            false
                        }
                        KeyEventType.KeyUp -> {
                            // Example: a key-down at 10,000 ms and a key-up at 10,650 ms give 650
                            // ≥ 500, so the favorite toggles and the key-up is consumed. A key-up
                            // at 10,300 ms gives 300, so the key-up passes on to the button as a
                            // normal press.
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
            // The second line appears only once a current programme has been found.
            nowNext.value?.current?.let { Text(text = it.title, maxLines = 1) }
        }
    }
}

/**
 * Search tab: a field above a grid of channels whose names match. Results are recomputed only when
 * the channel list or the query changes, and the grid does not take focus by itself.
 */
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
        // Example: the query "news" matches "BBC News" and "Newsday"; a query made only of spaces
        // counts as blank and shows the hint, not every channel.
        if (query.isBlank()) emptyList()
        else allChannels.filter { it.name.contains(query, ignoreCase = true) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SearchField(query, onQueryChange)
        Spacer(modifier = Modifier.height(20.dp))

        when {
            query.isBlank() -> Text(
                text = "Escribe para buscar por nombre de canal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Shown only for a non-blank query with no matching name; the quoted text is the query
            // as typed.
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
                autoFocusFirstResult = false,
            )
        }
    }
}

/**
 * Second card layout with a logo, the name, the current programme and a star for favorites. It
 * takes the EPG state and the focus flag from its caller, and uses the Button's onLongClick for
 * the favorite toggle instead of timing key events.
 */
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
                val current = nowNext.value?.current
                if (current != null) {
                    // The subtitle colour follows the isFocused flag passed in, not the button's
                    // own focus state.
                    Text(
                        text = current.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isFocused) {
                            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The star is drawn only for favorites, after a small gap, tinted onPrimary.
            if (isFavorite) {
                Spacer(Modifier.width(6.dp))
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

// Search input that stays read-only until the user confirms with the D-pad center or Enter key,
// so that moving focus over it with the remote does not pop up the software keyboard.
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    // May be null; the show call below is then skipped.
    val keyboardController = LocalSoftwareKeyboardController.current
    // editable starts false on each composition of the field and is reset whenever the field loses
    // focus, so each new visit needs another OK press before typing.
    var editable by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary else Border,
                shape = RoundedCornerShape(10.dp),
            )
            .background(Background, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                if (!state.isFocused) {
                    editable = false
                }
            }
            .onPreviewKeyEvent { event ->
                if (!editable &&
                    event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Acts on the key-up of OK or Enter and consumes it only while the field is
                    // read-only; once editable, these keys pass through to the text field.
                    // Example: focus arrives, OK is released, the field becomes editable and the
                    // keyboard is shown.
                    editable = true
                    keyboardController?.show()
                    true
                } else {
                    false
                }
            },
        readOnly = !editable,
        textStyle = TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
        ),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}
