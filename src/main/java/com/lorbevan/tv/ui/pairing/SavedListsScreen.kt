/*
 * Renders the saved-lists page of a TV app: a channel-list card and an EPG-source card, a Pro
 * upgrade dialog, and, for each list, its Xtream account expiry. Saved lists, selection, Pro
 * status and EPG sources come from SettingsRepository flows, and account info comes from the given
 * StateFlow; all of them are collected as Compose state. Row actions launch coroutines that write
 * back to the repository and then call onListsChanged, so the caller can refresh. Up and Down
 * focus moves are wired by hand through FocusRequesters built per row: each row points at its
 * neighbours, the first row points at its card and the last at the next card. Left hands control
 * to the rail.
 */
package com.lorbevan.tv.ui.pairing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.tv.material3.MaterialTheme
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SavedPlaylist
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.pro.ProUpgradeDialog
import com.lorbevan.tv.ui.theme.Background
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.tv.material3.Text
import com.lorbevan.tv.ui.theme.GradientButton
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lorbevan.tv.data.model.PlaylistSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lorbevan.tv.ui.theme.Border
import androidx.compose.foundation.layout.PaddingValues
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import com.lorbevan.tv.data.settings.EpgSource
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * The number of seconds in a 365-day year (365 × 86,400). xtreamRemaining uses it to cap the span
 * that the usage percentage is measured against.
 */
private const val ONE_YEAR_SECONDS = 31_536_000L
/**
 * Corners are set to 50 percent of the shape's size, so the 6 dp progress bar and its track get
 * fully round ends.
 */
private val percentageBarRadius = RoundedCornerShape(50)
/**
 * Start and end colours of the usage bar's horizontal gradient; the end colour is also used for
 * the percentage text.
 */
private val XtreamProgressStart = Color(0xFF3DDC84)
private val XtreamProgressEnd = Color(0xFF2FBF6E)

/**
 * Decides which card and dialog are shown and owns the focus plan between them. showExitConfirm
 * belongs to the caller, which is why Back only asks the caller to dismiss it.
 */
@Composable
fun SavedListsScreen(
    settingsRepository: SettingsRepository,
    accountInfo: StateFlow<Map<String, XtreamAccountInfo>>,
    onEscapeToRail: () -> Unit,
    onListsChanged: () -> Unit,
    /** Called to reload the given list. */
    onReloadList: (SavedPlaylist) -> Unit,
    showExitConfirm: Boolean,
    onDismissExitConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showProDialog by remember { mutableStateOf(false) }
    // Back closes the most local layer first: the caller's exit confirmation, then the Pro dialog,
    // and only when neither is open does it leave for the rail.
    BackHandler {
        if (showExitConfirm) onDismissExitConfirm()
        else if (showProDialog) showProDialog = false
        else onEscapeToRail()
    }

    // Until the first emissions arrive these start empty, non-Pro and unselected, so the focus
    // lists below are first built for zero lists and one locked EPG slot.
    val saved by settingsRepository.savedLists.collectAsState(initial = emptyList())
    val accounts by accountInfo.collectAsState(initial = emptyMap())
    val selectedKeys by settingsRepository.selectedListIds.collectAsState(initial = emptySet())
    val isPro by settingsRepository.isPro.collectAsState(initial = false)
    /** Key of the channel list whose rename dialog is open, or null. */
    var renameDialogForKey by remember { mutableStateOf<String?>(null) }
    // Coroutines started here are cancelled when the screen leaves composition, so a rename or
    // delete still in progress is cut off with it.
    val scope = rememberCoroutineScope()
    val epgSources by settingsRepository.epgSources.collectAsState(initial = emptyList())

    // Focus target that receives focus when the screen opens.
    val initialFocus = remember { FocusRequester() }
    // Shared by the channel and EPG cards.
    val epgCardFocus = remember { FocusRequester() }

    // Pill focus targets — recreated when the saved-list count changes.
    val listFocus = remember(saved.size) { List(saved.size) { FocusRequester() } }
    // One focus target when EPG is locked (not Pro); otherwise one per EPG source.
    val epgFocus = remember(isPro, epgSources.size) {
        // EpgListsCard reads index 0 of this list unconditionally when not Pro, for its single
        // "Hazte Pro" button, so the non-Pro branch must always hold exactly one requester.
        if (!isPro) List(1) { FocusRequester() } else List(epgSources.size) { FocusRequester() }
    }

    // Focus target above the EPG card: the last list pill, else the channel card's initial target.
    // With no saved lists this falls back to the channel card's initial target.
    val epgCardUpTarget = listFocus.lastOrNull() ?: initialFocus
    // Runs once, on the first composition. runCatching absorbs the exception that requestFocus
    // throws when the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) {
        runCatching {
            initialFocus.requestFocus()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                            Background
                        ),
                        radius = 1100f
                    )
                )
                .padding(24.dp)
                // Left leaves the page for the rail; Up/Down never leave the page.
                .focusProperties {
                    // Left calls onEscapeToRail and then cancels the default move, so only the
                    // rail callback decides where focus goes. Up and Down are cancelled at the
                    // column's edges, so focus stays on the page instead of searching outside it.
                    exit = { focusDirection ->
                        when (focusDirection) {
                            FocusDirection.Left -> {
                                onEscapeToRail()
                                FocusRequester.Cancel
                            }
                            FocusDirection.Up, FocusDirection.Down -> FocusRequester.Cancel
                            else -> FocusRequester.Default
                        }
                    }
                }
                .focusGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // Down from the channel card goes to the first list row, or straight to the EPG card
            // when there are no saved lists.
            ChannelListsCard(
                list = saved,
                accountInfoById = accounts,
                selectedIds = selectedKeys,
                isPro = isPro,
                renamingId = renameDialogForKey,
                onUpgrade = { showProDialog = true },
                onStartRename = { renameDialogForKey = it },
                onConfirmRename = { key, name ->
                    scope.launch {
                        // The rename state is cleared before the suspending rename call, so the
                        // text field closes at once. The row's LaunchedEffect(isRenaming) then
                        // moves focus back to its Recargar button.
                        renameDialogForKey = null
                        settingsRepository.rename(key, name)
                    }
                },
                onToggleSelected = { key, enabled ->
                    val ids = if (enabled) setOf(key) else emptySet()
                    scope.launch {
                        (settingsRepository.selectedListIds.first() + ids).forEach { settingsRepository.setSelected(it, it in ids) }
                        // Called only after every setSelected above has completed. The toggle
                        // keeps at most one list selected: enabling B gives ids = {B}, so with
                        // current selection {A} it writes A=false and B=true. Disabling gives an
                        // empty ids, so every currently selected id is written false.
                        onListsChanged()
                    }
                },
                onDelete = { key ->
                    scope.launch {
                        // The delete finishes before onListsChanged runs, so the caller sees the
                        // list without the removed entry.
                        settingsRepository.delete(key)
                        onListsChanged()
                    }
                },
                onReload = onReloadList,
                cardFocusRequester = initialFocus,
                cardDownTarget = listFocus.firstOrNull() ?: epgCardFocus,
                rowFocuses = listFocus,
                nextCardFocus = epgCardFocus,
                modifier = Modifier.weight(5f),
            )

            Spacer(Modifier.height(10.dp))

            // Up from the EPG card returns to the last channel row. Down goes to the first EPG
            // row, or back to the card itself when that list is empty.
            EpgListsCard(
                repository = settingsRepository,
                isPro = isPro,
                onUpgrade = { showProDialog = true },
                cardFocusRequester = epgCardFocus,
                cardUpTarget = epgCardUpTarget,
                cardDownTarget = epgFocus.firstOrNull() ?: epgCardFocus,
                rowFocuses = epgFocus,
                modifier = Modifier.weight(2f),
            )
        }

        // Drawn after the column inside the same Box, so the dialog sits on top of both cards.
        if (showProDialog) {
            ProUpgradeDialog(settingsRepository, onDismiss = { showProDialog = false })
        }
    }
}

/**
 * Lays out the channel lists in one card and gives each row its own focus requester plus the
 * requesters of the rows above and below it.
 */
@Composable
private fun ChannelListsCard(
    list: List<SavedPlaylist>,
    accountInfoById: Map<String, XtreamAccountInfo>,
    selectedIds: Set<String>,
    isPro: Boolean,
    renamingId: String?,
    onUpgrade: () -> Unit,
    onStartRename: (String) -> Unit,
    onConfirmRename: (String, String) -> Unit,
    onToggleSelected: (String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    onReload: (SavedPlaylist) -> Unit,
    cardFocusRequester: FocusRequester,
    cardDownTarget: FocusRequester,
    rowFocuses: List<FocusRequester>,
    nextCardFocus: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The limit shown in the counter depends on Pro status. For example, "3 / max" uses the Pro or
    // free constant from SettingsRepository.
    val maxLists = if (isPro) SettingsRepository.MAX_SAVED_LISTS else SettingsRepository.FREE_MAX_SAVED_LISTS
    ListsCard(
        title = "Listas de canales",
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The upgrade button appears next to the counter only for non-Pro users.
                if (!isPro) {
                    GradientButton(text = "Hazte Pro", onClick = onUpgrade)
                    Spacer(modifier = Modifier.width(12.dp))
                }
                Text(
                    text = "${list.size} / $maxLists",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        cardFocusRequester = cardFocusRequester,
        cardUpTarget = null,
        cardDownTarget = cardDownTarget,
        modifier = modifier
    ) {
        if (list.isEmpty()) {
            Text(
                text = "Sin listas todavía.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by list id, so per-row remembered state (the rename buffer and
                // the first-run flag) follows its list when the order changes.
                itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
                    val info = accountInfoById[item.id]
                    // Falls back to the card's requester if the focus list has no entry for this
                    // index.
                    val rowFocus = rowFocuses.getOrNull(index) ?: cardFocusRequester
                    if (index > 0) RowDivider()
                    // The first row's Up target is the card and the last row's Down target is
                    // nextCardFocus, the EPG card, so vertical navigation runs from card to rows
                    // and on to the next card.
                    CompactListRow(
                        list = item,
                        isSelected = item.id in selectedIds,
                        isRenaming = renamingId == item.id,
                        accountInfo = info,
                        rowFocusRequester = rowFocus,
                        upTarget = rowFocuses.getOrNull(index - 1) ?: cardFocusRequester,
                        downTarget = rowFocuses.getOrNull(index + 1) ?: nextCardFocus,
                        onStartRename = { onStartRename(item.id) },
                        onConfirmRename = { onConfirmRename(item.id, it) },
                        onToggleSelected = { onToggleSelected(item.id, it) },
                        onDelete = { onDelete(item.id) },
                        onReload = { onReload(item) }
                    )
                }
            }
        }
    }
}

/**
 * Shows the EPG sources, or only an upgrade button when the user is not Pro. Sources are read from
 * the repository's own flow here rather than passed in.
 */
@Composable
private fun EpgListsCard(
    repository: SettingsRepository,
    isPro: Boolean,
    onUpgrade: () -> Unit,
    cardFocusRequester: FocusRequester,
    cardUpTarget: FocusRequester,
    cardDownTarget: FocusRequester,
    rowFocuses: List<FocusRequester>,
    modifier: Modifier = Modifier
) {
    val epgSources by repository.epgSources.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // The "n / MAX_EPG_SOURCES" counter is shown only to Pro users.
    ListsCard(
        title = "Listas EPG",
        trailing = {
            if (isPro) Text("${epgSources.size} / ${SettingsRepository.MAX_EPG_SOURCES}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        },
        cardFocusRequester = cardFocusRequester,
        cardUpTarget = cardUpTarget,
        cardDownTarget = cardDownTarget,
        modifier = modifier
    ) {
        // The non-Pro branch depends on rowFocuses having at least one element, which
        // SavedListsScreen builds as exactly one when isPro is false. Up from the button returns
        // to the card.
        if (!isPro) GradientButton("Hazte Pro", onClick = onUpgrade, modifier = Modifier.focusRequester(rowFocuses[0]).focusProperties { up = cardFocusRequester })
        else epgSources.forEachIndexed { index, source ->
            if (index > 0) RowDivider()
            // Arguments are passed by position: the delete callback, the row's requester, the
            // previous row or the card as Up target, and the next row as Down target. That last
            // value is null for the final row, and the requester may also be null when the list is
            // short.
            CompactEpgRow(source, { scope.launch { DeleteEpgSourceAction(repository, source)() } }, rowFocuses.getOrNull(index), rowFocuses.getOrNull(index - 1) ?: cardFocusRequester, rowFocuses.getOrNull(index + 1))
        }
    }
}

// Draws one saved list: the rename field or the name with its source label, the action
// buttons and, for Xtream lists, the account info below.
@Composable
internal fun CompactListRow(
    list: SavedPlaylist,
    accountInfo: XtreamAccountInfo?,
    isSelected: Boolean,
    isRenaming: Boolean,
    onStartRename: () -> Unit,
    onConfirmRename: (String) -> Unit,
    onToggleSelected: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onReload: () -> Unit,
    rowFocusRequester: FocusRequester,
    upTarget: FocusRequester,
    downTarget: FocusRequester
) {
    val colors = MaterialTheme.colorScheme

    // Estabiliza el lambda de bloqueo de foco: solo se recrea cuando cambian los
    // requesters, no en cada recomposición.
    val noHop = remember(upTarget, downTarget) {
        // The explicit type is needed so the lambda is read as having a FocusProperties receiver.
        // Every focusable in the row shares it, so vertical moves from any button land on the
        // neighbouring row's requester rather than on a geometrically nearer control.
        val block: androidx.compose.ui.focus.FocusProperties.() -> Unit = {
            up = upTarget
            down = downTarget
        }
        block
    }

    // Renombrar and Guardar go away when pressed: the rename field, then Recargar, takes the focus.
    var shown by remember { mutableStateOf(false) }
    // The key also fires on the first composition. The shown flag skips that first run, so opening
    // the screen does not pull focus to each row. Later rename toggles move focus to
    // rowFocusRequester, which is on the text field while renaming and on Recargar otherwise.
    LaunchedEffect(isRenaming) {
        if (shown) runCatching { rowFocusRequester.requestFocus() }
        shown = true
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isRenaming) {
                // Remembered inside the rename branch and keyed by list id, so each time the field
                // opens it starts again from the list's current name.
                var editValue by remember(list.id) { mutableStateOf(list.name) }
                BasicTextField(
                    value = editValue,
                    onValueChange = { editValue = it },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, colors.primary, RoundedCornerShape(8.dp))
                        .background(com.lorbevan.tv.ui.theme.Background, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .focusRequester(rowFocusRequester)
                        .focusProperties(noHop),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = colors.onSurface,
                        fontSize = 15.sp
                    ),
                    singleLine = true,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.primary)
                )
                Spacer(Modifier.width(12.dp))
                // Passes the buffer exactly as typed. Nothing here trims it or rejects an empty
                // name.
                RowTextButton(text = "Guardar", color = colors.primary, onClick = { onConfirmRename(editValue) }, modifier = Modifier.focusProperties(noHop))
            } else {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize while a short
                    // one leaves the type label right after it.
                    Text(
                        text = list.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(8.dp))
                    // The source type decides the small label next to the name: M3U, XTREAM, or
                    // PRUEBA for raw sources.
                    val typeLabel = when (list.source) {
                        is PlaylistSource.M3u -> "M3U"
                        is PlaylistSource.Xtream -> "XTREAM"
                        is PlaylistSource.Raw -> "PRUEBA"
                    }
                    Text(text = typeLabel, color = colors.primary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Recargar carries the row's requester, so it is the control that neighbouring
                    // rows and the post-rename refocus land on.
                    RowTextButton(
                        text = "Recargar",
                        color = colors.onSurfaceVariant,
                        onClick = onReload,
                        modifier = Modifier.focusRequester(rowFocusRequester).focusProperties(noHop)
                    )
                    RowTextButton(text = "Renombrar", color = colors.onSurfaceVariant, onClick = onStartRename, modifier = Modifier.focusProperties(noHop))
                    RowTextButton(text = "Eliminar", color = com.lorbevan.tv.ui.theme.ErrorColor, onClick = onDelete, modifier = Modifier.focusProperties(noHop))
                    // Always asks for the opposite of the current state; SavedListsScreen then
                    // clears the other selections.
                    SelectToggleButton(selected = isSelected, onClick = { onToggleSelected(!isSelected) }, modifier = Modifier.focusProperties(noHop))
                }
            }
        }

        // Account details appear only outside rename mode, for Xtream sources, and only when
        // account info has been loaded for this list id.
        if (!isRenaming && list.source is PlaylistSource.Xtream && accountInfo != null) {
            Spacer(Modifier.height(8.dp))
            XtreamAccountInfoRow(accountInfo)
        }
    }
}

/**
 * Text button that shows focus by itself. It tints the background with 12% of the given colour and
 * switches the text to that colour while focused, and uses onSurface otherwise.
 */
@Composable
internal fun RowTextButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }

    val buttonShape = RoundedCornerShape(10.dp)

    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .border(1.dp, Color.Transparent, buttonShape)
            .clip(buttonShape)
            .background(if (isFocused) color.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = if (isFocused) color else MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Works like RowTextButton, but the label reflects the selection state and the focus tint always
 * uses the primary colour.
 */
@Composable
private fun SelectToggleButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    var isFocused by remember { mutableStateOf(false) }

    val buttonShape = RoundedCornerShape(10.dp)

    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .border(1.dp, Color.Transparent, buttonShape)
            .clip(buttonShape)
            .background(if (isFocused) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (selected) "Seleccionado" else "Seleccionar",
            color = if (isFocused) colors.primary else colors.onSurfaceVariant
        )
    }
}

/**
 * Rounded card with a centred two-line message for when there are no lists, telling the user to go
 * back to pairing.
 */
@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "No hay listas aún", color = colors.onSurface.copy(alpha = 0.9f))
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Vuelve a 'Vincular TV' para añadir nuevas listas.",
                color = colors.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Rounded card with a title and dimmed body text; the title colour can be overridden.
 */
@Composable
private fun InfoCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    titleColor: Color = MaterialTheme.colorScheme.onSurface
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(18.dp)
    ) {
        Text(text = title, color = titleColor)
        Spacer(Modifier.height(8.dp))
        Text(
            text = body,
            color = colors.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Shows the remaining time, the usage bar and the dates and connections of an account.
@Composable
private fun XtreamAccountInfoRow(info: XtreamAccountInfo) {
    // Recomputed only when info changes, so the time left stays fixed at that moment until a new
    // account snapshot arrives.
    val remaining = remember(info) { xtreamRemaining(info) }
    // Uses day/month/year with a Spanish locale, and is created once per composition of this row.
    val formatter = remember { SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES")) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // null means the account has no expiry date. Then only the dates and connections line
        // below is drawn.
        if (remaining != null) {
            remaining.percentRemaining?.let { r ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .background(Border, percentageBarRadius),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width is the percentage as a fraction of the track; for example, 25
                    // fills a quarter of it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(r / 100f)
                            .height(6.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(XtreamProgressStart, XtreamProgressEnd),
                                ),
                                percentageBarRadius,
                            ),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "${remaining.days} días · ${remaining.hours} h restantes",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                remaining.percentRemaining?.let { pct ->
                    Text(
                        "$pct%",
                        color = XtreamProgressEnd,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Epoch seconds are multiplied by 1000 because Date takes milliseconds. Whichever
            // dates exist are joined with " · ", and the text is empty when neither exists.
            Text(
                listOfNotNull(
                    info.createdAtEpochSeconds?.let {
                        "Creada ${formatter.format(Date(it * 1000L))}"
                    },
                    info.expDateEpochSeconds?.let {
                        "Caduca ${formatter.format(Date(it * 1000L))}"
                    },
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            )
            // Shown when either count is known, with "-" for the missing one; for example,
            // "Conexiones 1/-".
            if (info.activeConnections != null || info.maxConnections != null) {
                Text(
                    "Conexiones ${info.activeConnections ?: "-"}/${info.maxConnections ?: "-"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

/**
 * Returns null without an expiry date. Otherwise it splits the time left, floored at zero, into
 * days and leftover hours: 200,000 s gives 2 days (172,800 s) and then 27,200 s, which is 7 h. The
 * percentage is the time left divided by the creation-to-expiry span capped at one year. A
 * two-year span is treated as 31,536,000 s, so 15,768,000 s left shows 50; more time left than the
 * capped span is clamped to 100. The percentage is null when the creation date is missing or the
 * expiry is not after it. The now parameter can be given to compute against a fixed time.
 */
private fun xtreamRemaining(info: com.lorbevan.tv.data.model.XtreamAccountInfo, nowEpochSeconds: Long = System.currentTimeMillis() / 1000): XtreamRemaining? {
    val exp = info.expDateEpochSeconds ?: return null
    val secondsLeft = (exp - nowEpochSeconds).coerceAtLeast(0)
    val days = secondsLeft / 86400
    val hours = (secondsLeft % 86400) / 3600
    val created = info.createdAtEpochSeconds
    val progress = if (created != null) {
        // Share of the span between creation and expiry that is still left.
        val totalSpan = (exp - created).coerceAtMost(ONE_YEAR_SECONDS) // span capped at one year
        if (totalSpan > 0) ((secondsLeft.toDouble() / totalSpan.toDouble()) * 100).toInt().coerceIn(0, 100) else null
    } else null
    return XtreamRemaining(days, hours, progress)
}

/** Row divider. */
@Composable
internal fun RowDivider() {
    // A full-width 1 dp line in the Border colour, drawn between rows but not above the first.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
}
