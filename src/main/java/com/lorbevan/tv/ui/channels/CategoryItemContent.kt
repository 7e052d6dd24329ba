/*
 * Builds the per-index content lambda for a lazy list of channel groups. Each index reads one
 * group entry from items and draws a NavListRow with the group name, its channel count as text and
 * whether it is the selected group.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.lorbevan.tv.data.model.Channel

/**
 * The click lambda is remembered per callback and entry, so it stays the same object until either
 * changes. isLast is checked against entries, so with three entries only index 2 is marked last.
 */
fun CategoryItemContent(
    items: List<Map.Entry<String, List<Channel>>>,
    selectedGroup: String?,
    entries: List<Map.Entry<String, List<Channel>>>,
    targetIndex: Int,
    fallbackFocus: FocusRequester,
    onGroupSelected: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    NavListRow(
        entry.key,
        entry.value.size.toString(),
        entry.key == selectedGroup,
        remember(onGroupSelected, entry) { { onGroupSelected(entry.key) } },
        // Only the target row receives the fallback focus requester.
        if (index == targetIndex) Modifier.focusRequester(fallbackFocus) else Modifier,
        isFirst = index == 0,
        isLast = index == entries.lastIndex,
    )
}
