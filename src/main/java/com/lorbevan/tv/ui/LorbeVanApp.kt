/*
 * Builds the app's root Compose UI: a splash while startup settings are read, then a navigation
 * host with a main destination and a player destination. LorbeVanApp creates the channel-list and
 * guide view models once and passes the same instances, along with the repositories, to both
 * destinations. The startup effect picks the first rail section and may queue a channel to
 * auto-play, which a second effect turns into a navigation. MainScreen holds the selected section
 * and swaps the content next to the rail, wrapping each content in RailContent for focus entry and
 * LEFT-key escape. Exit and upgrade dialogs are drawn over everything.
 */
package com.lorbevan.tv.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.tv.material3.MaterialTheme
import com.lorbevan.tv.R
import com.lorbevan.tv.data.epg.EpgRepository
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.pairing.PairingRepository
import com.lorbevan.tv.data.playlist.PlaylistRepository
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.channels.ChannelListScreen
import com.lorbevan.tv.ui.channels.ChannelListUiState
import com.lorbevan.tv.ui.channels.ChannelListViewModel
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.nav.AppRail
import com.lorbevan.tv.ui.nav.ExitConfirmDialog
import com.lorbevan.tv.ui.nav.RailSection
import com.lorbevan.tv.ui.pairing.PairingScreen
import com.lorbevan.tv.ui.pairing.PairingViewModel
import com.lorbevan.tv.ui.pairing.SavedListsScreen
import com.lorbevan.tv.ui.player.PlayerScreen
import com.lorbevan.tv.ui.pro.ProUpgradeDialog
import com.lorbevan.tv.ui.settings.SettingsScreen
import com.lorbevan.tv.ui.theme.Background
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val ROUTE_MAIN = "main"
/**
 * openEpg is an optional query argument, so the route also matches "player/abc" with no query, in
 * which case the default applies.
 */
private const val ROUTE_PLAYER = "player/{channelId}?openEpg={openEpg}"

/**
 * Treated as physical pixels and converted to dp at draw time, so the logo keeps the same pixel
 * width on every screen density.
 */
private const val SPLASH_LOGO_WIDTH_PX = 840

@Composable
fun LorbeVanApp(
    settingsRepository: SettingsRepository,
    pairingRepository: PairingRepository,
    playlistRepository: PlaylistRepository,
    epgRepository: EpgRepository,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()

    // viewModel() stores one instance per class in the current ViewModelStoreOwner, so the factory
    // lambda runs only the first time and later recompositions get the same object.
    val channelListViewModel: ChannelListViewModel = viewModel(
        factory = viewModelFactory {
            ChannelListViewModel(
                playlistRepository = playlistRepository,
                settingsRepository = settingsRepository,
            )
        },
    )
    val epgViewModel: EpgViewModel = viewModel(
        factory = viewModelFactory {
            EpgViewModel(
                epgRepository = epgRepository,
                settingsRepository = settingsRepository,
            )
        },
    )

    /** Null while deciding the initial route (no primary UI yet — branded splash only). */
    var startupReady by remember { mutableStateOf<RailSection?>(null) }
    var autoPlayChannelId by remember { mutableStateOf<String?>(null) }
    // Runs once per composition of LorbeVanApp. It decides the first rail section and, when
    // resume is on, which channel to auto-play.
    LaunchedEffect(Unit) {
        // first() reads only the current stored value and does not keep observing later changes.
        val selected = settingsRepository.selectedLists.first()
        // With no list selected there is nothing to load, so startup lands on the add-list section
        // and skips both the load and auto-resume.
        if (selected.isEmpty()) {
            startupReady = RailSection.ADD_LIST
            return@LaunchedEffect
        }

        // The load is started before the splash is dismissed, so the channel list is already
        // loading when HOME first appears.
        channelListViewModel.load(selected)
        startupReady = RailSection.HOME

        if (!settingsRepository.resumeLastChannel.first()) return@LaunchedEffect
        // Suspends until the view model reports Loaded, so auto-resume waits for the channels to
        // exist before looking up the saved id.
        val loaded = channelListViewModel.uiState
            .first { it is ChannelListUiState.Loaded } as? ChannelListUiState.Loaded
        val lastChannelId = settingsRepository.lastChannelId.first()
        val channel =
            if (lastChannelId != null) {
                // Searches every loaded list in order; if the same id appears in two lists, the
                // first match wins. A saved id that is no longer listed yields null, and nothing
                // auto-plays.
                loaded?.lists?.flatMap { it.channels }?.firstOrNull { it.id == lastChannelId }
            } else {
                null
            }
        autoPlayChannelId = channel?.id
    }

    val railStart = startupReady
    // Until the startup effect sets a section, only the splash is composed; the effect below and
    // the NavHost are not reached.
    if (railStart == null) {
        SplashContent()
        return
    }

    // Keyed on the id, so it runs again when startup sets it. Clearing it afterwards makes the
    // next run a no-op and stops the navigation from repeating.
    LaunchedEffect(autoPlayChannelId) {
        autoPlayChannelId?.let { id ->
            navController.navigate("player/$id?openEpg=false")
            autoPlayChannelId = null
        }
    }

    // The player destination is always pushed on top of main, so back from the player returns to
    // the main screen.
    NavHost(navController = navController, startDestination = ROUTE_MAIN) {
        composable(ROUTE_MAIN) {
            MainScreen(
                channelListViewModel = channelListViewModel,
                epgViewModel = epgViewModel,
                settingsRepository = settingsRepository,
                pairingRepository = pairingRepository,
                initialSection = railStart,
                onChannelSelected = { channel ->
                    navController.navigate("player/${channel.id}?openEpg=false")
                },
                onOpenEpg = { channelId ->
                    navController.navigate("player/$channelId?openEpg=true")
                },
                onListsChanged = {
                    reloadSelectedLists(scope, channelListViewModel, settingsRepository)
                },
            )
        }
        composable(
            route = ROUTE_PLAYER,
            arguments = listOf(
                navArgument("channelId") { type = NavType.StringType },
                navArgument("openEpg") {
                    type = NavType.BoolType
                    // Every navigate call in this file passes openEpg explicitly; the default only
                    // covers a route built without the query.
                    defaultValue = false
                },
            ),
        ) { backStack ->
            val channelId = backStack.arguments?.getString("channelId").orEmpty()
            val openEpg = backStack.arguments?.getBoolean("openEpg") ?: false
            val uiState by channelListViewModel.uiState.collectAsState()
            // Until the list is Loaded and contains the id, the destination composes nothing. It
            // recomposes when uiState changes and shows the player once the channel appears.
            val channel = (uiState as? ChannelListUiState.Loaded)?.lists
                ?.flatMap { it.channels }
                ?.firstOrNull { it.id == channelId }
                ?: return@composable
            PlayerScreen(
                channel = channel,
                channelListViewModel = channelListViewModel,
                epgViewModel = epgViewModel,
                settingsRepository = settingsRepository,
                openEpgOnStart = openEpg,
            )
        }
    }
}

/**
 * Reads the selected lists once at launch time, so each call reloads whatever selection is stored
 * at that moment.
 */
internal fun reloadSelectedLists(
    scope: CoroutineScope,
    channelListViewModel: ChannelListViewModel,
    settingsRepository: SettingsRepository,
) {
    // Uses the composition's scope, so a reload still running is cancelled when LorbeVanApp
    // leaves composition.
    scope.launch {
        channelListViewModel.load(settingsRepository.selectedLists.first())
    }
}

@Composable
private fun MainScreen(
    channelListViewModel: ChannelListViewModel,
    epgViewModel: EpgViewModel,
    settingsRepository: SettingsRepository,
    pairingRepository: PairingRepository,
    initialSection: RailSection,
    onChannelSelected: (Channel) -> Unit,
    onOpenEpg: (String) -> Unit,
    onListsChanged: () -> Unit,
) {
    // rememberSaveable keeps the section when the main destination is restored, for example after
    // backing out of the player. initialSection only matters on the first composition.
    var section by rememberSaveable { mutableStateOf(initialSection) }
    // Bumped on every rail selection so focus re-enters the content even when
    // re-selecting an already-active section.
    var entryToken by rememberSaveable { mutableStateOf(0) }
    val channelListToken by rememberSaveable { mutableStateOf(0) }
    var showExitDialog by remember { mutableStateOf(false) }
    var showProUpgradeDialog by remember { mutableStateOf(false) }
    // If the context is not an Activity, confirming exit does nothing.
    val activity = LocalContext.current as? Activity
    // Starts as false until the repository emits, so a guide click made before then shows the
    // upgrade dialog.
    val isPro by settingsRepository.isPro.collectAsState(initial = false)
    val proScope = rememberCoroutineScope()
    // Kept as a State rather than a value so openEpgFromRail reads the latest list inside its
    // coroutine instead of a value captured at click time.
    val channelListState = channelListViewModel.uiState.collectAsState()
    val homeFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val favoritesFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val addListFocus = remember { FocusRequester() }
    val savedListsFocus = remember { FocusRequester() }
    // SEARCH and FAVORITES return focus to their own rail items; any other section falls back to
    // the home item.
    val sectionEntryFocus =
        when (section) {
            RailSection.SEARCH -> searchFocus
            RailSection.FAVORITES -> favoritesFocus
            else -> homeFocus
        }

    Box(modifier = Modifier.fillMaxSize()) {
        // Computed once for the life of this composition rather than on every recomposition.
        val deviceCode = remember { settingsRepository.deviceCode() }
        AppRail(
            section == RailSection.HOME,
            section == RailSection.SEARCH,
            section == RailSection.FAVORITES,
            section == RailSection.EPG,
            section == RailSection.SAVED_LISTS,
            section == RailSection.ADD_LIST,
            section == RailSection.SETTINGS,
            deviceCode,
            {
                section = RailSection.HOME
                entryToken++
            },
            {
                section = RailSection.SEARCH
                entryToken++
            },
            {
                section = RailSection.FAVORITES
                entryToken++
            },
            {
                // The guide is a Pro feature; others get the upgrade dialog.
                if (isPro) {
                    // The guide click never changes section; it navigates to the player with
                    // openEpg=true, once a target channel is found.
                    openEpgFromRail(proScope, settingsRepository, onOpenEpg, channelListState)
                } else {
                    showProUpgradeDialog = true
                }
            },
            {
                section = RailSection.SAVED_LISTS
                entryToken++
            },
            {
                section = RailSection.ADD_LIST
                entryToken++
            },
            {
                section = RailSection.SETTINGS
                entryToken++
            },
            { showExitDialog = true },
            homeFocus,
            searchFocus,
            favoritesFocus,
            settingsFocus,
            addListFocus,
            savedListsFocus,
            showExitDialog,
        ) {
            when (section) {
                // The three sections share one ChannelListScreen, which receives section to decide
                // what to show. Switching between them bumps entryToken, so RailContent re-creates
                // it each time.
                RailSection.HOME, RailSection.SEARCH, RailSection.FAVORITES -> {
                    RailContent(
                        entryToken = entryToken,
                        onEscapeLeft = { runCatching { sectionEntryFocus.requestFocus() } },
                    ) {
                        ChannelListScreen(
                            channelListViewModel,
                            epgViewModel,
                            settingsRepository,
                            section,
                            channelListToken,
                            onChannelSelected,
                            { runCatching { sectionEntryFocus.requestFocus() } },
                            showExitDialog,
                            { showExitDialog = false },
                            Modifier.fillMaxSize(),
                        )
                    }
                }
                RailSection.EPG -> {}
                RailSection.SETTINGS -> {
                    RailContent(
                        entryToken = entryToken,
                        onEscapeLeft = { runCatching { settingsFocus.requestFocus() } },
                    ) {
                        SettingsScreen(
                            settingsRepository,
                            { runCatching { settingsFocus.requestFocus() } },
                            showExitDialog,
                            { showExitDialog = false },
                            Modifier.fillMaxSize(),
                        )
                    }
                }
                RailSection.SAVED_LISTS -> {
                    RailContent(
                        entryToken = entryToken,
                        onEscapeLeft = { runCatching { savedListsFocus.requestFocus() } },
                    ) {
                        SavedListsScreen(
                            settingsRepository,
                            channelListViewModel.accountInfo,
                            { runCatching { savedListsFocus.requestFocus() } },
                            onListsChanged,
                            channelListViewModel::reloadList,
                            showExitDialog,
                            { showExitDialog = false },
                            Modifier.fillMaxSize(),
                        )
                    }
                }
                RailSection.ADD_LIST -> {
                    RailContent(
                        entryToken = entryToken,
                        onEscapeLeft = { runCatching { addListFocus.requestFocus() } },
                    ) {
                        // This is scoped to the main destination's store, not to the key block, so
                        // the same PairingViewModel survives RailContent re-creating its content.
                        val pairingViewModel: PairingViewModel = viewModel(
                            factory = viewModelFactory { PairingViewModel(pairingRepository) },
                        )
                        PairingScreen(
                            pairingViewModel,
                            settingsRepository,
                            {
                                // The lists are reloaded before switching to HOME, so the home
                                // list starts loading with the newly added list.
                                onListsChanged()
                                section = RailSection.HOME
                            },
                            { section = RailSection.HOME },
                            { runCatching { addListFocus.requestFocus() } },
                            showExitDialog,
                            { showExitDialog = false },
                            Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
        // Declared after AppRail in the same Box, so the dialog draws above the rail and content.
        if (showExitDialog) {
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity.
            ExitConfirmDialog(
                onConfirm = { activity?.finishAffinity() },
                onDismiss = { showExitDialog = false },
            )
        }
        if (showProUpgradeDialog) {
            ProUpgradeDialog(
                settingsRepository = settingsRepository,
                onDismiss = { showProUpgradeDialog = false },
            )
        }
    }
}

/** Opens the guide on the last-watched channel if it is still listed, else on the first channel. */
private fun openEpgFromRail(
    proScope: CoroutineScope,
    settingsRepository: SettingsRepository,
    onOpenEpg: (String) -> Unit,
    channelListState: State<ChannelListUiState>,
) {
    proScope.launch {
        // With no Loaded state the list is empty and the lookup falls through to null.
        val lists = (channelListState.value as? ChannelListUiState.Loaded)?.lists.orEmpty()
        val lastId = settingsRepository.lastChannelId.first()
        // Example: lastId "b" is found in any list, so "b" is used. If "b" is gone, the first
        // channel of the first list is used. If that first list has no channels, the result is
        // null, even when later lists do, and nothing is opened.
        val targetId =
            lastId?.takeIf { id -> lists.any { list -> list.channels.any { ch -> ch.id == id } } }
                ?: lists.firstOrNull()?.channels?.firstOrNull()?.id
        targetId?.let(onOpenEpg)
    }
}

/**
 * Re-creates its content on every [entryToken] change and pulls focus into a
 * full-size fallback box; LEFT pressed on that box calls [onEscapeLeft].
 */
@Composable
private fun RailContent(
    entryToken: Int,
    onEscapeLeft: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A new entryToken discards the old block, including its remembered requester and focus flag,
    // and re-runs the effect below.
    key(entryToken) {
        val fallbackFocus = remember { FocusRequester() }
        val selfFocused = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            // Puts focus on the wrapper box so the user has somewhere to land even before the
            // content makes a focusable child available.
            runCatching { fallbackFocus.requestFocus() }
        }

        Box(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .focusRequester(fallbackFocus)
                    .onFocusChanged { selfFocused.value = it.isFocused }
                    .focusable()
                    .onPreviewKeyEvent { event ->
                        // Only intercept LEFT when focus has settled on this fallback box itself.
                        if (
                            selfFocused.value &&
                            event.key == Key.DirectionLeft &&
                            event.type == KeyEventType.KeyDown
                        ) {
                            // Fire only on the initial keydown so long-press repeats don't re-trigger.
                            if (event.nativeKeyEvent.repeatCount == 0) onEscapeLeft()
                            // Repeats are also consumed, so holding LEFT neither re-fires the
                            // escape nor lets focus move on by default.
                            true
                        } else {
                            false
                        }
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
private fun SplashContent() {
    val density = LocalDensity.current
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors =
                            listOf(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                                Background,
                            ),
                        radius = 1100f,
                    ),
                ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_hero),
            contentDescription = "Red Arklay",
            modifier = Modifier.width(with(density) { SPLASH_LOGO_WIDTH_PX.toDp() }),
        )
    }
}

/**
 * The requested class is ignored and the lambda's result is returned, so each factory should only
 * be passed to a viewModel() call of the matching type.
 */
private fun <T : ViewModel> viewModelFactory(
    create: () -> T,
): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The cast cannot be checked at runtime because of erasure. A mismatch between U and T
        // would only fail where the returned object is first used as U.
        @Suppress("UNCHECKED_CAST")
        override fun <U : ViewModel> create(modelClass: Class<U>): U = create() as U
    }
