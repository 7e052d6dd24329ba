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
import kotlinx.coroutines.launch

/**
 * 365 days × 86,400 s = 31,536,000.
 */
private const val ONE_YEAR_SECONDS = 31_536_000L
/**
 * A 50 percent corner radius rounds the short sides into full pill ends.
 */
private val percentageBarRadius = RoundedCornerShape(50)
private val XtreamProgressStart = Color(0xFF3DDC84)
private val XtreamProgressEnd = Color(0xFF2FBF6E)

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
    // Back closes one layer per press: the exit confirmation first, then the Pro dialog, and only
    // then returns to the rail.
    BackHandler {
        if (showExitConfirm) onDismissExitConfirm()
        else if (showProDialog) showProDialog = false
        else onEscapeToRail()
    }

    // Until the first emissions arrive, the screen shows no lists and treats the user as not Pro,
    // so EPG starts locked.
    val saved by settingsRepository.savedLists.collectAsState(initial = emptyList())
    val accounts by accountInfo.collectAsState(initial = emptyMap())
    val selectedKeys by settingsRepository.selectedListIds.collectAsState(initial = emptySet())
    val isPro by settingsRepository.isPro().collectAsState(initial = false)
    /** Key of the channel list whose rename dialog is open, or null. */
    var renameDialogForKey by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val epgSources by settingsRepository.epgSources.collectAsState(initial = emptyList())

    // Focus target that receives focus when the screen opens.
    val initialFocus = remember { FocusRequester() }
    // Shared by the channel and EPG cards.
    val groupEntryHintFocus = remember { FocusRequester() }

    // Pill focus targets — recreated when the saved-list count changes.
    val listFocus = remember(saved.size) { List(saved.size) { FocusRequester() } }
    // One focus target when EPG is locked (not Pro); otherwise one per EPG source.
    val epgFocus = remember(isPro, epgSources.size) {
        // When locked, there is exactly one target even with zero EPG sources. When Pro with no
        // sources, the list is empty, so firstEpgFocus is null.
        if (!isPro) List(1) { FocusRequester() } else List(epgSources.size) { FocusRequester() }
    }

    // Focus target above the EPG card: the last list pill, else the channel card's initial target.
    val initialListFocus = listFocus.lastOrNull()
    // With no saved lists this falls back to the channel card's initial target.
    val focusAfterInitialClaim = initialListFocus ?: initialFocus
    // Keyed on Unit, so focus is claimed only on the first composition. runCatching absorbs the
    // exception requestFocus throws if the requester is not yet attached.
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
                    exit = { focusDirection ->
                        when (focusDirection) {
                            // Left hands off to the rail and cancels the default move, so focus
                            // does not also shift inside the page.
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

            // Weights 5 and 2 split the height left after the spacer, so this card gets 5/7 and
            // the EPG card 2/7.
            ChannelListsCard(
                saved = saved,
                accounts = accounts,
                selectedKeys = selectedKeys,
                isPro = isPro,
                renameDialogForKey = renameDialogForKey,
                onRequestPro = { showProDialog = true },
                onRequestRename = { renameDialogForKey = it },
                onRename = { key, name ->
                    scope.launch {
                        // The dialog is cleared before the suspending write, so it closes without
                        // waiting for the rename to finish.
                        renameDialogForKey = null
                        settingsRepository.renameList(key, name)
                    }
                },
                onSetSelected = { key, enabled ->
                    val ids = if (enabled) setOf(key) else emptySet()
                    scope.launch {
                        // Enabling stores only this key, so at most one list is ever selected.
                        // Disabling clears the whole selection. onListsChanged runs only after the
                        // write returns.
                        settingsRepository.setSelectedListIds(ids)
                        onListsChanged()
                    }
                },
                onDelete = { key ->
                    scope.launch {
                        // onListsChanged follows the removal, so listeners see the list already
                        // gone.
                        settingsRepository.removeList(key)
                        onListsChanged()
                    }
                },
                onReloadList = onReloadList,
                updateAllFocus = initialFocus,
                firstListFocus = listFocus.firstOrNull(),
                pillFocusRequesters = listFocus,
                groupEntryHintFocus = groupEntryHintFocus,
                modifier = Modifier.weight(5f),
            )

            Spacer(Modifier.height(10.dp))

            EpgListsCard(
                settingsRepository = settingsRepository,
                isPro = isPro,
                onStartProTrial = { showProDialog = true },
                groupEntryHintFocus = groupEntryHintFocus,
                initialFocus = focusAfterInitialClaim,
                firstEpgFocus = epgFocus.firstOrNull(),
                epgFocus = epgFocus,
                modifier = Modifier.weight(2f),
            )
        }

        if (showProDialog) {
            ProUpgradeDialog(settingsRepository, onDismiss = { showProDialog = false })
        }
    }
}
