package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import com.lorbevan.tv.data.model.CountryNode

// A column of countries that scrolls to the selected one and requests focus
// for its group whenever the parent list changes.
@Composable
private fun CountriesColumn(
    parentListId: String,
    nodes: List<CountryNode>, selectedName: String,
    onCountrySelected: (String) -> Unit, groupFocus: FocusRequester,
) {
    val state = rememberLazyListState()
    val column = remember { FocusRequester() }
    val selectedIndex = remember(nodes, selectedName) {
        // A name not in the list, or an empty list, gives index 0, so the first row is scrolled to
        // and focused instead.
        nodes.indexOfFirst { it.name == selectedName }.coerceAtLeast(0)
    }
    LaunchedEffect(parentListId, selectedName) {
        runCatching { state.scrollToItem(selectedIndex) }
    }
    LaunchedEffect(parentListId) {
        // requestFocus throws if the group is not yet attached; runCatching drops that failure.
        runCatching { groupFocus.requestFocus() }
    }
    LazyColumn(
        Modifier
            .focusRequester(groupFocus)
            .focusRestorer(column),
        state,
        PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Names serve as item keys and must be unique; duplicate keys make LazyColumn throw.
        itemsIndexed(items = nodes, key = { _, it -> it.name }) { index, node ->
            val isSelected = node.name == selectedName
            // Only the selected row carries the column requester, which focusRestorer falls back
            // to when no child was focused before.
            NavTextItem(
                label = formatNodeName(node.name),
                whenSelected = isSelected,
                onClick = { onCountrySelected(node.name) },
                modifier = Modifier.fillMaxWidth(),
                subtitle = "${node.channelCount} канал(ів)",
                itemFocus = if (index == selectedIndex) column else remember { FocusRequester() },
                trailingFocus = remember { FocusRequester() },
            )
        }
    }
}
