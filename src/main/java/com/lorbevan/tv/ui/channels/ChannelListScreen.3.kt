package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.ui.theme.background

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
                    background.copy(alpha = 0.7f)
                } else {
                    countColor
                }
            },
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) {
                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            } else {
                if (dimmed) {
                    background.copy(alpha = 0.7f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            },
        )
    }
}

@Composable
private fun ListsColumn(
    lists: List<LoadedList>,
    selectedId: String,
    onListSelected: (LoadedList) -> Unit,
    groupFocus: FocusRequester,
) {
    val listState = rememberLazyListState()

    // Fallback target for the focus restorer
    val focusRestorer = remember { FocusRequester() }

    // Index of the selected list, or 0 when it isn't found.
    val stableSelectedIndex = remember(lists, selectedId) {
        lists.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    }

    // Scroll the selected list into view
    LaunchedEffect(lists, selectedId) {
        // A failed scroll is swallowed instead of escaping the effect.
        runCatching { listState.scrollToItem(stableSelectedIndex) }
    }

    // Take focus when the column enters composition
    LaunchedEffect(Unit) {
        // requestFocus throws if groupFocus is not yet attached to a modifier; that failure is
        // swallowed. Keyed on Unit, so it runs once per entry, not when lists or selectedId
        // change.
        runCatching { groupFocus.requestFocus() }
    }

    LazyColumn(
        modifier = Modifier
            .focusRequester(groupFocus)
            .focusRestorer(focusRestorer),
        state = listState,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Keys are list ids, so ids must be unique; a repeated key makes LazyColumn throw.
        itemsIndexed(items = lists, key = { _, list -> list.id }) { index, list ->
            val isSelected = list.id == selectedId

            // The selected item is where focus returns when the column is re-entered.
            val isNativeRestoreCandidate = index == stableSelectedIndex

            NavListRow(
                selected = isSelected,
                extraModifier = if (isNativeRestoreCandidate) {
                    // Only the row at stableSelectedIndex carries the restorer's requester; when
                    // selectedId is not in lists, that is row 0, which is not drawn as selected.
                    Modifier.focusRequester(focusRestorer)
                } else {
                    Modifier
                },
                onClick = { onListSelected(list) },
                scheme = MaterialTheme.colorScheme,
                itemTextDim = 1f,
                name = list.displayName,
                countLine = if (list.channelCount > 0) {
                    "${list.channelCount} ch${if (list.stale) " · stale" else ""}"
                } else if (list.status == ListStatus.ERROR) {
                    "Offline"
                } else {
                    "Empty"
                },
                countColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
