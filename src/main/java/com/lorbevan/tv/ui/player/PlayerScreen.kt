/*
 * Plays one live channel full screen and lets the user change channel, audio track, picture fit
 * and buffer size without leaving the player. A DisposableEffect builds a fresh ExoPlayer for
 * every load from the current channel's stream URL plus the user agent and buffer preset from
 * settings. It retries errors and long mid-playback stalls, and its listener publishes state,
 * audio tracks and audio-disabled flags into remembered Compose state. A transparent focusable box
 * over the video catches OK/Menu to open the side panel, and the EPG guide can be open too. Both
 * overlays pick channels through the shared zap lambda, which closes them and bumps loadToken so
 * the player effect rebuilds for the new channel.
 */
package com.lorbevan.tv.ui.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.R
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.CountryNode
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.settings.SavedPlaylist
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.channels.ChannelListUiState
import com.lorbevan.tv.ui.channels.ChannelListViewModel
import com.lorbevan.tv.ui.channels.LoadedList
import com.lorbevan.tv.ui.common.ChannelLogo
import com.lorbevan.tv.ui.epg.EpgUiState
import com.lorbevan.tv.ui.epg.EpgViewModel
import com.lorbevan.tv.ui.theme.Accent
import com.lorbevan.tv.ui.theme.Background
import com.lorbevan.tv.ui.theme.Border
import com.lorbevan.tv.ui.theme.Dim
import com.lorbevan.tv.ui.theme.ErrorColor
import com.lorbevan.tv.ui.theme.Ink
import com.lorbevan.tv.ui.theme.Mute
import com.lorbevan.tv.ui.theme.Surface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Reintentos antes de dar el canal por caído. */
private const val MAX_RECONNECT_ATTEMPTS = 3
/**
 * Fixed wait between a failure and the re-prepare, with no backoff. With three attempts, a dead
 * channel reaches Failed after about 9 s of waiting plus the time each load takes to fail.
 */
private const val RECONNECT_DELAY_MS = 3_000L
/** Tiempo cargando, ya reproduciendo, que cuenta como corte. */
private const val STALL_TIMEOUT_MS = 15_000L
/**
 * Shown once reconnectOrFail finds the attempt budget used up.
 */
private const val FAILED_MESSAGE = "No se pudo reproducir el canal."

/**
 * Width of each picker column. The panel is this times the number of visible columns plus 48 dp,
 * so three columns give 708 dp.
 */
private val PICKER_COLUMN_WIDTH = 220.dp
/**
 * Fixed height for the picker row, so the nested LazyColumns get a bounded height inside the
 * panel's own LazyColumn.
 */
private val PICKER_HEIGHT = 360.dp
private val OPTION_SHAPE = RoundedCornerShape(10.dp)
private val EPG_CHANNEL_WIDTH = 220.dp
/**
 * Guide time scale: a 30-minute programme is 120 dp wide and an hour is 240 dp.
 */
private val EPG_DP_PER_MINUTE = 4.dp

/**
 * Pairs a PlayerView resize mode with its label. optionItems highlights the pair whose first value
 * equals the current resizeMode.
 */
private val ASPECT_OPTIONS = listOf(
    AspectRatioFrameLayout.RESIZE_MODE_FIT to "Ajustar",
    AspectRatioFrameLayout.RESIZE_MODE_FILL to "Rellenar",
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom",
)
/**
 * Keys stored by saveBufferPreset and read back by loadControlFor. Any key other than "low" or
 * "high" gets the default load control.
 */
private val BUFFER_OPTIONS = listOf("low" to "Bajo", "normal" to "Normal", "high" to "Alto")

/**
 * Reproductor a pantalla completa de [channel]. OK abre el panel lateral (canales, audio, imagen,
 * buffer, info); [openEpgOnStart] abre la guía EPG. BACK cierra el panel o la guía y, si no hay
 * ninguno abierto, sale del reproductor.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    channel: Channel,
    channelListViewModel: ChannelListViewModel,
    epgViewModel: EpgViewModel,
    settingsRepository: SettingsRepository,
    openEpgOnStart: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The channel actually playing. It starts from the parameter and then changes only through
    // zap; the remember has no key, so a later different `channel` argument is ignored.
    var current by remember { mutableStateOf(channel) }
    // Bumped on every pick, so choosing the playing channel again reloads it.
    var loadToken by remember { mutableIntStateOf(0) }
    // Drives the status overlay. It is written only from listener callbacks and Runnables posted
    // to the main looper.
    var uiState by remember { mutableStateOf<PlayerUiState>(PlayerUiState.Loading) }
    // Kept in state so the AndroidView update block and the lifecycle effect pick up each newly
    // built player.
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    // Rebuilt on every onTracksChanged and cleared at the start of each load, so the panel never
    // lists the previous channel's tracks.
    var audioOptions by remember { mutableStateOf(emptyList<AudioTrackOption>()) }
    var audioDisabled by remember { mutableStateOf(false) }
    var resizeMode by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var showPanel by remember { mutableStateOf(false) }
    // Starts open when the caller asked for the guide.
    var showGuide by remember { mutableStateOf(openEpgOnStart) }
    // Focus target of the key-catching box over the video.
    val surfaceFocus = remember { FocusRequester() }

    val listState by channelListViewModel.uiState.collectAsState()
    // Empty unless the list state is Loaded, in which case the picker, the guide and
    // connectionInfoFor all see no lists.
    val lists = (listState as? ChannelListUiState.Loaded)?.lists.orEmpty()
    // Both settings start as null until their flows emit, and the player effect waits for both.
    val userAgent by settingsRepository.userAgent.collectAsState(initial = null)
    val bufferPreset by settingsRepository.bufferPreset.collectAsState(initial = null)
    val savedLists by settingsRepository.savedLists.collectAsState(initial = emptyList())

    // Keyed on the id, so zapping to the same channel again does not save it a second time.
    LaunchedEffect(current.id) { settingsRepository.saveLastChannelId(current.id) }

    // The preset is read when the channel starts, so a change applies on the next load.
    DisposableEffect(loadToken, userAgent, bufferPreset != null) {
        val agent = userAgent
        val preset = bufferPreset
        // Until both settings arrive no player exists and the overlay keeps showing Loading.
        if (agent == null || preset == null) return@DisposableEffect onDispose {}
        uiState = PlayerUiState.Loading
        audioOptions = emptyList()
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(agent.ifBlank { null })),
            )
            .setLoadControl(loadControlFor(preset))
            .build()
        // Retries and stall checks run on the main thread, the same thread as the listener
        // callbacks that write Compose state.
        val retryHandler = Handler(Looper.getMainLooper())
        // Mutable holders shared by reconnectOrFail, the listener and PlayerDisposable, so each
        // can reach the latest posted Runnable.
        val pendingRetry = Ref.ObjectRef<Runnable?>()
        val pendingStallCheck = Ref.ObjectRef<Runnable?>()
        // Counts consecutive reconnects and is reset on STATE_READY, so every new outage gets the
        // full budget again.
        var attempt = 0
        // Captured once, so retries reload the URL this effect started with.
        val streamUrl = current.streamUrl

        // Errors at attempt 0, 1 and 2 show Reconnecting(1), (2) and (3) and post a re-prepare.
        // The next error finds attempt == 3 and shows Failed without posting anything.
        fun reconnectOrFail() {
            // Drops a stall timer from an earlier buffering phase so it cannot start a second
            // reconnect during the wait.
            pendingStallCheck.element?.let(retryHandler::removeCallbacks)
            if (attempt >= MAX_RECONNECT_ATTEMPTS) {
                uiState = PlayerUiState.Failed(FAILED_MESSAGE)
                return
            }
            attempt++
            uiState = PlayerUiState.Reconnecting(attempt)
            val retry = Runnable {
                // setMediaItem plus prepare restarts loading. playWhenReady was set true before
                // the first load and stop() leaves it unchanged, so playback resumes on READY.
                player.setMediaItem(MediaItem.fromUri(streamUrl))
                player.prepare()
            }
            // Stored so teardown can reach a retry that has not run yet.
            pendingRetry.element = retry
            retryHandler.postDelayed(retry, RECONNECT_DELAY_MS)
        }

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY cancels any pending stall check, resets the retry budget and
                // hides the overlay.
                if (playbackState == Player.STATE_READY) {
                    pendingStallCheck.element?.let(retryHandler::removeCallbacks)
                    attempt = 0
                    uiState = PlayerUiState.Playing
                } else if (playbackState == Player.STATE_BUFFERING && uiState == PlayerUiState.Playing) {
                    val stallCheck = Runnable {
                        // Re-checked when the timer fires: if playback recovered within 15 s
                        // nothing happens, otherwise the player is stopped and retried.
                        if (player.playbackState == Player.STATE_BUFFERING) {
                            player.stop()
                            reconnectOrFail()
                        }
                    }
                    pendingStallCheck.element = stallCheck
                    retryHandler.postDelayed(stallCheck, STALL_TIMEOUT_MS)
                }
            }

            // Every playback error takes the same retry path, whatever its code.
            override fun onPlayerError(error: PlaybackException) = reconnectOrFail()

            override fun onTracksChanged(tracks: Tracks) {
                // Flattens all audio groups into one option per track, carrying the group and
                // index needed later for a TrackSelectionOverride.
                audioOptions = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
                    (0 until group.length).map { index ->
                        val format = group.getTrackFormat(index)
                        AudioTrackOption(
                            group.mediaTrackGroup,
                            index,
                            format.label ?: format.language ?: "Pista ${index + 1}",
                            group.isTrackSelected(index),
                        )
                    }
                }
            }

            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
                // Mirrors whether audio is disabled as a whole in the current selection
                // parameters.
                audioDisabled = C.TRACK_TYPE_AUDIO in parameters.disabledTrackTypes
            }
        }
        // The listener is attached before prepare so the first state changes and errors are seen.
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.playWhenReady = true
        player.prepare()
        // Published only after prepare, so the view and the lifecycle observer receive a player
        // that is already loading.
        exoPlayer = player
        // The effect's disposal result, given the player, its listener, the handler and both
        // pending-Runnable holders of this load.
        PlayerDisposable(pendingRetry, player, listener, retryHandler, pendingStallCheck)
    }

    // Keyed on exoPlayer, so the observer is replaced for each new player and pause/resume act on
    // the current instance.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val player = exoPlayer
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player?.pause()
            if (event == Lifecycle.Event.ON_RESUME) player?.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Enabled only while an overlay is open; otherwise Back falls through to whatever exits the
    // player. If both are open, the panel closes first.
    BackHandler(enabled = showPanel || showGuide) {
        if (showPanel) showPanel = false else showGuide = false
    }
    LaunchedEffect(showPanel, showGuide) {
        // Focus goes back to the video surface so OK/Menu work again. runCatching covers a
        // requester that is not yet attached.
        if (!showPanel && !showGuide) runCatching { surfaceFocus.requestFocus() }
    }

    // Shared by the picker and the guide. Incrementing loadToken rebuilds the player even when the
    // picked channel is the one already playing.
    val zap: (Channel) -> Unit = { picked ->
        showPanel = false
        showGuide = false
        current = picked
        loadToken++
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once. The update block re-runs when exoPlayer or resizeMode changes,
        // rebinding the view to the current player.
        AndroidView(
            factory = { ctx ->
                (LayoutInflater.from(ctx).inflate(R.layout.player_view, null) as PlayerView).apply {
                    // No built-in controls, and the view takes no focus, so D-pad focus stays in
                    // Compose.
                    useController = false
                    isFocusable = false
                }
            },
            update = { view ->
                view.player = exoPlayer
                view.resizeMode = resizeMode
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Transparent full-screen box over the video that owns focus while no overlay is open.
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(surfaceFocus)
                .onKeyEvent { event ->
                    // OK or MENU on the video opens the side panel.
                    val opens = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.Menu
                    // The panel opens on key up, but both down and up are consumed, so neither
                    // half of the press reaches anything else.
                    if (opens && event.type == KeyEventType.KeyUp) showPanel = true
                    opens
                }
                .focusProperties { canFocus = !showPanel && !showGuide }
                .focusable(),
        )
        when (val state = uiState) {
            PlayerUiState.Loading -> StatusText("Cargando…", Ink)
            is PlayerUiState.Reconnecting -> StatusText("Reconectando… (intento ${state.attempt} de $MAX_RECONNECT_ATTEMPTS)", Ink)
            is PlayerUiState.Failed -> StatusText(state.message, ErrorColor)
            // While playing no overlay is drawn.
            PlayerUiState.Playing -> {}
        }
        // The guide is drawn before the panel, so the panel sits on top when both are open.
        if (showGuide) {
            EpgGuide(lists, current, epgViewModel, settingsRepository, zap)
        }
        if (showPanel) {
            SidePanel(
                lists = lists,
                current = current,
                onChannelSelected = zap,
                audioOptions = audioOptions,
                audioDisabled = audioDisabled,
                onAudioTrackSelected = { option ->
                    exoPlayer?.let { player ->
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(option.group, option.indexInGroup))
                            .build()
                    }
                },
                resizeMode = resizeMode,
                onResizeModeSelected = { resizeMode = it },
                bufferPreset = bufferPreset ?: "normal",
                onBufferPresetSelected = { key -> scope.launch { settingsRepository.saveBufferPreset(key) } },
                connectionInfo = connectionInfoFor(current, lists, savedLists),
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

/**
 * The four values are min buffer, max buffer, buffer needed to start, and buffer needed to restart
 * after a rebuffer. "low" is 5 s/15 s/1 s/2 s, "high" is 30 s/120 s/5 s/10 s, and any other key
 * keeps the library defaults.
 */
@OptIn(UnstableApi::class)
private fun loadControlFor(preset: String): DefaultLoadControl = when (preset) {
    "low" -> DefaultLoadControl.Builder().setBufferDurationsMs(5_000, 15_000, 1_000, 2_000).build()
    "high" -> DefaultLoadControl.Builder().setBufferDurationsMs(30_000, 120_000, 5_000, 10_000).build()
    else -> DefaultLoadControl.Builder().build()
}

/** Servidor y usuario de la lista de la que viene [channel]; nulos si no se conocen. */
private fun connectionInfoFor(channel: Channel, lists: List<LoadedList>, savedLists: List<SavedPlaylist>): ConnectionInfo {
    // The first loaded list containing the channel id wins when the same channel is in several
    // lists.
    val listId = lists.firstOrNull { list -> list.channels.any { it.id == channel.id } }?.id
    return when (val source = savedLists.firstOrNull { it.id == listId }?.source) {
        is PlaylistSource.Xtream -> ConnectionInfo(source.host, source.username)
        is PlaylistSource.M3u -> Uri.parse(source.url).let { ConnectionInfo("${it.scheme}://${it.authority}", it.getQueryParameter("username")) }
        else -> ConnectionInfo(null, null)
    }
}

@Composable
private fun StatusText(text: String, color: Color) {
    // Full-screen centred box, so the message sits over the middle of the video.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .background(Background.copy(alpha = 0.7f), OPTION_SHAPE)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        )
    }
}

@Composable
private fun SidePanel(
    lists: List<LoadedList>,
    current: Channel,
    onChannelSelected: (Channel) -> Unit,
    audioOptions: List<AudioTrackOption>,
    audioDisabled: Boolean,
    onAudioTrackSelected: (AudioTrackOption) -> Unit,
    resizeMode: Int,
    onResizeModeSelected: (Int) -> Unit,
    bufferPreset: String,
    onBufferPresetSelected: (String) -> Unit,
    connectionInfo: ConnectionInfo,
    modifier: Modifier,
) {
    // The picker starts on the list, country and group holding the playing channel.
    val home = remember {
        // Searched list by list, then country, then group, and the first group holding the playing
        // channel wins. It is null when no group holds it. Having no key, it is computed once each
        // time the panel enters composition.
        lists.firstNotNullOfOrNull { list ->
            list.countryNodes.firstNotNullOfOrNull { node ->
                node.groups.entries.firstOrNull { entry -> entry.value.any { it.id == current.id } }
                    ?.let { Triple(list.id, node.name, it.key) }
            }
        }
    }
    // Each picker level can be null and is resolved against the data below.
    var pickerListId by remember { mutableStateOf(home?.first) }
    var pickerCountry by remember { mutableStateOf(home?.second) }
    var pickerGroup by remember { mutableStateOf(home?.third) }
    // Unknown or null ids fall back to the first entry at each level. After switching list,
    // pickerCountry is null, so the first country of the new list is shown, and likewise its first
    // group.
    val list = lists.find { it.id == pickerListId } ?: lists.firstOrNull()
    val countries = list?.countryNodes.orEmpty()
    val country = countries.find { it.name == pickerCountry } ?: countries.firstOrNull()
    val groups = country?.groups?.entries?.toList().orEmpty()
    val group = groups.find { it.key == pickerGroup } ?: groups.firstOrNull()
    val channels = group?.value.orEmpty()

    // Set true by Up/Down inside a column and false after a Left/Right jump. It tells focus-driven
    // selection whether moving focus should also select.
    val navigatingByFocus = remember { mutableStateOf(false) }
    val listFocus = remember { FocusRequester() }
    val countryFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    // Holders passed to ListItemContent and ChannelItemContent to receive an action.
    val listActivate = remember { mutableStateOf<() -> Unit>({}) }
    val channelActivate = remember { mutableStateOf<() -> Unit>({}) }
    // Re-runs whenever a new action is stored in listActivate, and invokes it only while the user
    // is moving through a column.
    LaunchedEffect(listActivate.value) { if (navigatingByFocus.value) listActivate.value() }
    // The channel rows are laid out in the first frame; then the playing one takes the focus.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { channelFocus.requestFocus() } }

    // Choosing a different list clears country and group so the fallbacks pick the new list's
    // first ones. Re-choosing the shown list keeps them.
    val onListSelected: (String) -> Unit = { id ->
        if (id != list?.id) {
            pickerListId = id
            pickerCountry = null
            pickerGroup = null
        }
    }
    // Same rule one level down: a new country clears the group, the same country changes nothing.
    val onCountrySelected: (CountryNode) -> Unit = { node ->
        if (node.name != country?.name) {
            pickerCountry = node.name
            pickerGroup = null
        }
    }
    val onGroupSelected: (Map.Entry<String, List<Any>>) -> Unit = { pickerGroup = it.key }

    // Columns with a single entry are chosen implicitly and not shown.
    val columns = buildList {
        if (lists.size > 1) add(listFocus)
        if (countries.size > 1) add(countryFocus)
        if (groups.size > 1) add(groupFocus)
        // The channel column is always present and always last. The order in this list is the
        // Left/Right order.
        add(channelFocus)
    }
    // Only key down is handled. Up/Down just mark column navigation and pass through to the
    // column's own scrolling. Left/Right move focus to the neighbouring visible column.
    fun Modifier.pickerColumn(requester: FocusRequester) = width(PICKER_COLUMN_WIDTH)
        .fillMaxHeight()
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            val target = when (event.key) {
                Key.DirectionUp, Key.DirectionDown -> {
                    navigatingByFocus.value = true
                    return@onPreviewKeyEvent false
                }
                // At either edge the index is -1 or past the end, getOrNull gives null, and the
                // key passes on unconsumed.
                Key.DirectionLeft -> columns.getOrNull(columns.indexOf(requester) - 1)
                Key.DirectionRight -> columns.getOrNull(columns.indexOf(requester) + 1)
                else -> return@onPreviewKeyEvent false
            } ?: return@onPreviewKeyEvent false
            // Entering a column lands on its selected entry without activating it.
            navigatingByFocus.value = false
            runCatching { target.requestFocus() }
            true
        }

    LazyColumn(
        modifier = modifier
            .fillMaxHeight()
            .width(PICKER_COLUMN_WIDTH * columns.size + 48.dp)
            .background(Surface.copy(alpha = 0.96f))
            .padding(horizontal = 24.dp),
    ) {
        item(content = SidePanelItems.spacer1)
        item {
            Row(Modifier.height(PICKER_HEIGHT), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (listFocus in columns) {
                    // The list column only shows with two or more lists. coerceAtLeast guards the
                    // -1 that indexOf returns when list is null.
                    val target = lists.indexOf(list)
                    val content = ListItemContent(lists, onListSelected, list?.id, target, listFocus, listActivate)
                    // The list state takes the index only as its initial position, so each column
                    // opens scrolled to its selected entry.
                    LazyColumn(Modifier.pickerColumn(listFocus), rememberLazyListState(target.coerceAtLeast(0))) {
                        items(lists.size, channelPickerItemKey(lists) { _, item -> (item as LoadedList).id }) { content(this, it) }
                    }
                }
                if (countryFocus in columns) {
                    val target = countries.indexOf(country)
                    LazyColumn(Modifier.pickerColumn(countryFocus), rememberLazyListState(target.coerceAtLeast(0))) {
                        items(countries.size, channelPickerItemKey(countries) { _, item -> (item as CountryNode).name }, channelPickerCountryContentType(countries)) {
                            channelPickerCountryItem(countries, it, onCountrySelected, country?.name, target, countryFocus, navigatingByFocus)
                        }
                    }
                }
                if (groupFocus in columns) {
                    val target = groups.indexOf(group)
                    LazyColumn(Modifier.pickerColumn(groupFocus), rememberLazyListState(target.coerceAtLeast(0))) {
                        items(groups.size, channelPickerItemKey(groups) { _, item -> (item as Map.Entry<*, *>).key as String }, channelPickerGroupContentType(groups)) {
                            channelPickerGroupItem(groups, it, onGroupSelected, group?.key, target, groupFocus, navigatingByFocus)
                        }
                    }
                }
                // Tells the channel rows whether the shown group holds the playing channel.
                val hasCurrent = channels.any { it.id == current.id }
                val content = ChannelItemContent(channels, hasCurrent, current.id, channels, onChannelSelected, channelFocus, channelActivate)
                // The column opens on the playing channel, or at the top when it is not in this
                // group.
                val start = channels.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
                LazyColumn(Modifier.pickerColumn(channelFocus), rememberLazyListState(start)) {
                    items(channels.size) { content(this, it) }
                }
            }
        }
        item(content = SidePanelItems.divider1)
        item(content = SidePanelItems.audioHeader)
        if (audioOptions.isEmpty()) item { HintRow("Sin pistas de audio") }
        // One row per audio track, after the hint that appears only when there are none.
        items(audioOptions.size) { AudioTrackItem(this, it, audioOptions, audioDisabled, onAudioTrackSelected) }
        item(content = SidePanelItems.divider2)
        item(content = SidePanelItems.imageHeader)
        // The same generic helper renders the picture-fit and buffer choices.
        optionItems(ASPECT_OPTIONS, resizeMode, onResizeModeSelected)
        item(content = SidePanelItems.divider3)
        item(content = SidePanelItems.bufferHeader)
        item(content = SidePanelItems.hintRow)
        optionItems(BUFFER_OPTIONS, bufferPreset, onBufferPresetSelected)
        item(content = SidePanelItems.divider4)
        item(content = SidePanelItems.infoHeader)
        // A missing server or user shows as an em dash.
        item { InfoStat("Servidor", connectionInfo.server ?: "—") }
        item { InfoStat("Usuario", connectionInfo.user ?: "—") }
        item(content = SidePanelItems.webStat)
        item(content = SidePanelItems.spacer2)
    }
}

/**
 * Highlights the option whose value equals `selected`. The buffer preset falls back to "normal"
 * while unloaded, so "Normal" is lit then.
 */
private fun <T> LazyListScope.optionItems(options: List<Pair<T, String>>, selected: T, onSelected: (T) -> Unit) {
    items(options.size) { index ->
        val (value, label) = options[index]
        OptionButton(label, value == selected, { onSelected(value) })
    }
}

/**
 * Guía EPG: importa los orígenes XMLTV para los canales cargados y muestra, por canal con datos,
 * sus programas en la ventana importada. Elegir un canal lo reproduce.
 */
@Composable
private fun EpgGuide(
    lists: List<LoadedList>,
    current: Channel,
    epgViewModel: EpgViewModel,
    settingsRepository: SettingsRepository,
    onChannelSelected: (Channel) -> Unit,
) {
    val state by epgViewModel.uiState.collectAsState()
    val sources by settingsRepository.epgSources.collectAsState(initial = null)
    // Channels merged across lists and deduplicated by id, keeping the first occurrence;
    // recomputed only when lists change.
    val channels = remember(lists) { lists.flatMap { it.channels }.distinctBy { it.id } }
    // Only channels with an EPG id contribute to what is requested.
    val wanted = remember(channels) { channels.mapNotNull { it.epgChannelId }.toSet() }
    // Waits for the sources flow to emit, then asks for loading again whenever the sources or the
    // wanted ids change.
    LaunchedEffect(sources, wanted) { sources?.let { epgViewModel.ensureLoaded(it, wanted) } }
    // Set by programme focus in the grid and read by the header above it.
    val focusedChannel = remember { mutableStateOf<Channel?>(null) }
    val focusedProgramme = remember { mutableStateOf<EpgProgramme?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Background.copy(alpha = 0.96f))
            .padding(32.dp),
    ) {
        Text("Guía", color = Ink, style = MaterialTheme.typography.headlineSmall)
        // Fixed header height keeps the grid from jumping as focus moves between programmes with
        // and without descriptions.
        Column(Modifier.height(96.dp).padding(vertical = 8.dp)) {
            focusedProgramme.value?.let { programme ->
                Text(programme.title, color = Ink, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                Text(
                    "${timeText(programme.startMillis)} - ${timeText(programme.stopMillis)} · ${focusedChannel.value?.name.orEmpty()}",
                    color = Mute,
                    style = MaterialTheme.typography.bodyMedium,
                )
                programme.description?.let {
                    Text(it, color = Dim, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        when (val epg = state) {
            EpgUiState.NotLoaded -> HintRow("Añade un origen EPG (XMLTV) para ver la guía.")
            is EpgUiState.Importing -> HintRow("Importando guía… ${epg.count}%")
            is EpgUiState.Error -> Text(epg.message, color = ErrorColor)
            is EpgUiState.Ready -> {
                // Only channels the import has data for get a row, in merged-list order.
                val rows = channels.filter { it.epgChannelId in epg.channelIdsWithData }
                val start = rows.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
                val firstFocus = remember { FocusRequester() }
                // Keyed on whether rows exist, so focus is requested once rows appear. runCatching
                // covers the empty case, where no row holds firstFocus.
                LaunchedEffect(rows.isNotEmpty()) { runCatching { firstFocus.requestFocus() } }
                if (rows.isEmpty()) HintRow("Ningún canal tiene guía.")
                LazyColumn(state = rememberLazyListState(start), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(rows.size, epgGridItemKey(rows) { _, row -> row.id }, epgGridContentType(rows)) { index ->
                        val row = rows[index]
                        EpgGridRow(
                            channel = row,
                            epgViewModel = epgViewModel,
                            epg = epg,
                            onChannelSelected = onChannelSelected,
                            onProgrammeFocused = epgGridProgrammeFocused(row, focusedChannel, focusedProgramme),
                            modifier = if (index == start) Modifier.focusRequester(firstFocus) else Modifier,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EpgGridRow(
    channel: Channel,
    epgViewModel: EpgViewModel,
    epg: EpgUiState.Ready,
    onChannelSelected: (Channel) -> Unit,
    onProgrammeFocused: (EpgProgramme) -> Unit,
    modifier: Modifier,
) {
    // Reloads whenever the EPG id or the Ready state changes, and shows an empty row until the
    // result arrives.
    val programmes by produceState(emptyList<EpgProgramme>(), channel.epgChannelId, epg) {
        value = channel.epgChannelId?.let { epgViewModel.programmesForChannel(it) }.orEmpty()
    }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Rows open half an hour before now.
    val targetPx = remember(epg) {
        // Computed with the clock at the moment `epg` changed and not refreshed afterwards. Two
        // hours after window start gives 90 minutes, which is 360 dp at 4 dp per minute.
        val minutes = (System.currentTimeMillis() - epg.windowStartMillis - 30 * 60_000L) / 60_000f
        with(density) { (EPG_DP_PER_MINUTE * minutes).toPx() }
    }
    // Compares the current scroll with the rounded target before deciding to scroll.
    val reached = isScrollReached(scrollState.value, targetPx.roundToInt())
    // Keyed on maxValue, so the scroll is retried as programmes lay out and the row widens, until
    // the target is reached.
    LaunchedEffect(scrollState.maxValue) { if (!reached) scrollToTarget(scrollState, targetPx) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(EPG_CHANNEL_WIDTH)) {
            // Carries the row's focus requester, and pressing it plays the channel.
            OptionButton(channel.name, false, epgGridChannelSelected(onChannelSelected, channel), modifier, logoUrl = channel.logoUrl)
        }
        Row(Modifier.padding(start = 8.dp).horizontalScroll(scrollState)) {
            // Right edge drawn so far. Starting at the window start turns a gap before the first
            // programme into leading space and clips programmes that begin before the window.
            var lastEnd = epg.windowStartMillis
            programmes.forEach { programme ->
                val start = programme.startMillis.coerceAtLeast(lastEnd)
                val end = programme.stopMillis.coerceAtMost(epg.windowEndMillis)
                // Skips programmes fully hidden by an overlap or lying past the window end.
                if (end <= start) return@forEach
                // Empty time between programmes becomes blank space at the same scale.
                Spacer(Modifier.width(EPG_DP_PER_MINUTE * ((start - lastEnd) / 60_000f)))
                Box(Modifier.width(EPG_DP_PER_MINUTE * ((end - start) / 60_000f)).padding(end = 2.dp)) {
                    // Programme cells also play the channel. Focusing one reports it to the
                    // header.
                    OptionButton(
                        programme.title,
                        false,
                        epgGridChannelSelected(onChannelSelected, channel),
                        Modifier.onFocusChanged { if (it.isFocused) onProgrammeFocused(programme) },
                    )
                }
                lastEnd = end
            }
        }
    }
}

/**
 * Hours and minutes in the device's default time zone and locale.
 */
private fun timeText(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Fila seleccionable del panel: resalta la opción elegida y, si se indica [logoUrl], muestra el
 * logo del canal delante del texto.
 */
@Composable
internal fun OptionButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusable: Boolean = true,
    logoUrl: String? = null,
) {
    // Focus does not enlarge the row. A focused row is white with dark text whether selected or
    // not, and an unfocused selected row uses the accent colour.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .focusProperties { canFocus = focusable },
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = OPTION_SHAPE),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Accent else Color.Transparent,
            contentColor = if (selected) Color.White else Ink,
            focusedContainerColor = Color.White,
            focusedContentColor = Background,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // The logo takes 28 dp plus a 10 dp gap before the label.
        if (logoUrl != null) {
            ChannelLogo(logoUrl, 28.dp)
            Spacer(Modifier.width(10.dp))
        }
        // Labels are cut to one line with an ellipsis to fit the fixed column widths.
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Cabecera de sección del panel con su icono. */
@Composable
internal fun SectionHeader(title: String, icon: ImageVector) {
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so it carries no content description.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Accent)
        Spacer(Modifier.width(8.dp))
        Text(title, color = Mute, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
internal fun SectionDivider() {
    // A 1 dp rule with 12 dp of space above and below.
    Box(Modifier.padding(vertical = 12.dp).fillMaxWidth().height(1.dp).background(Border))
}

@Composable
internal fun HintRow(text: String) {
    // Low-contrast small text for empty or pending states in both the panel and the guide.
    Text(text, color = Dim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
}

/** Par etiqueta / valor de la sección Info. */
@Composable
internal fun InfoStat(label: String, value: String, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The label takes all spare width, pushing the value to the right edge.
        Text(label, color = Mute, style = style, modifier = Modifier.weight(1f))
        Text(value, color = Ink, style = style)
    }
}

/** Activa el elemento al recibir el foco, solo mientras se navega con el mando por la columna. */
internal fun focusActivateHandler(activate: () -> Unit, navigatingByFocus: MutableState<Boolean>): (FocusState) -> Unit = { state ->
    if (state.isFocused && navigatingByFocus.value) activate()
}
