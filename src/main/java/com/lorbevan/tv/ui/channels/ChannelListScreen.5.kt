package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbevan.tv.data.model.Channel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CategoriesColumn(
    parentCountryName: String,
    grouped: Map<String, List<Channel>>,
    selectedGroup: String,
    onGroupSelected: (String) -> Unit,
    groupFocus: FocusRequester,
) {
    val channelsGrouped = remember(grouped) { grouped.entries.toList() }
    val groupsListState = rememberLazyListState()
    val fallbackFocus = remember { FocusRequester() }
    val selectedGroupIndex = remember(channelsGrouped, selectedGroup) {
        // indexOfFirst returns -1 when selectedGroup is not among the keys, so this falls back to
        // the first row for both scrolling and focus restore.
        channelsGrouped.indexOfFirst { it.key == selectedGroup }.coerceAtLeast(0)
    }

    LaunchedEffect(parentCountryName, selectedGroup) {
        // runCatching keeps a failed scroll from cancelling composition, for example when the map
        // is empty and index 0 has no item.
        runCatching { groupsListState.scrollToItem(selectedGroupIndex) }
    }

    LaunchedEffect(parentCountryName) {
        // requestFocus throws if the requester is not yet attached to a node; the failure is
        // swallowed. This runs again only when the country changes, not on every group change.
        runCatching { groupFocus.requestFocus() }
    }

    LazyColumn(
        modifier = Modifier
            .focusRequester(groupFocus)
            .focusRestorer(fallbackFocus),
        state = groupsListState,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Group names are map keys, so they are unique and valid as lazy keys; per-row state such
        // as focused follows the group rather than the position.
        items(count = channelsGrouped.size, key = { channelsGrouped[it].key }) { index ->
            val entry = channelsGrouped[index]
            val name = entry.key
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
                            // Selected takes precedence over focused, so a selected row keeps its
                            // colour while focused.
                            selected -> Color(0xFF2A2D3A)
                            focused -> Color(0xFF1E2028)
                            else -> Color.Transparent
                        },
                    )
                    .clickable { onGroupSelected(name) }
                    .then(restoreModifier)
                    .onFocusChanged {
                        focused = it.isFocused
                        // Moving focus onto a row selects it, so D-pad navigation changes the
                        // group without a click.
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
                Text(
                    text = entry.value.size.toString(),
                    color = Color(0xFF8B949E),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
