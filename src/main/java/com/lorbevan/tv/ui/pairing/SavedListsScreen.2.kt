package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SavedPlaylist
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.theme.GradientButton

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
    // The cap is only shown in the header, for example "1 / 1" for free users or "3 / 5" for Pro.
    val maxLists = if (isPro) 5 else 1
    ListsCard(
        title = "Listas de canales",
        header = {
            Row(verticalAlignment = Alignment.CenterVertically) {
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
                // Keying by id keeps each row's state with its playlist when items are deleted or
                // reordered. Compose rejects duplicate keys, so ids must be unique within the
                // list.
                itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
                    val info = accountInfoById[item.id]
                    // rowFocuses may hold fewer requesters than there are rows, so rows past its
                    // end share the card's requester instead of throwing.
                    val rowFocus = rowFocuses.getOrNull(index) ?: cardFocusRequester
                    PlaylistRow(
                        index = index + 1,
                        item = item,
                        selected = item.id in selectedIds,
                        isRenaming = renamingId == item.id,
                        accountInfo = info,
                        rowFocusRequester = rowFocus,
                        upTarget = if (index == 0) cardFocusRequester else null,
                        downTarget = if (index == list.lastIndex) nextCardFocus else null,
                        onStartRename = { onStartRename(item.id) },
                        onConfirmRename = { onConfirmRename(item.id, it) },
                        onCancelRename = { onStartRename("") },
                        onToggleSelected = { onToggleSelected(item.id, it) },
                        onDelete = { onDelete(item.id) },
                        onReload = { onReload(item) }
                    )
                }
            }
        }
    }
}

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
    // The header and content see an empty list until the repository's first emission.
    val epgSources by repository.epgSources.collectAsState(initial = emptyList())
    // Work launched here is cancelled when this card leaves composition.
    val scope = rememberCoroutineScope()
    ListsCard(
        title = "Listas EPG",
        header = {
            epgListsHeader(isPro, epgSources)
        },
        cardFocusRequester = cardFocusRequester,
        cardUpTarget = cardUpTarget,
        cardDownTarget = cardDownTarget,
        modifier = modifier
    ) {
        epgListsContent(
            isPro = isPro,
            onUpgrade = onUpgrade,
            rowFocuses = rowFocuses,
            cardFocusRequester = cardFocusRequester,
            epgSources = epgSources,
            scope = scope,
            repository = repository
        )
    }
}
