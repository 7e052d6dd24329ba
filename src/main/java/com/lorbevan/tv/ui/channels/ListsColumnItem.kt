/*
 * Renders one row of the lists column, showing the list name with its error or channel count,
 * highlighting the selected id and attaching the fallback focus requester to the target row.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.material3.MaterialTheme

// Per-item rendering for LazyColumn
internal class ListsColumnItem(
    private val items: List<LoadedList>,
    private val selectedId: String?,
    private val lists: List<LoadedList>,
    private val targetIndex: Int,
    private val fallbackFocus: FocusRequester,
    private val onListSelected: (LoadedList) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val list: LoadedList = items[index]
        // The click action is remembered per callback and list, so recomposition reuses the same
        // ListSelectAction until either changes; an error also switches the trailing color.
        NavListRow(title = list.name, trailingText = list.error ?: list.channels.size.toString(), selected = list.id == selectedId, onClick = remember(onListSelected, list) { ListSelectAction(onListSelected, list) }, modifier = run {
            var modifier: Modifier = Modifier
            // Only the row matching targetIndex receives the fallback focus requester.
            if (index == targetIndex) {
                modifier = modifier.focusRequester(fallbackFocus)
            }
            modifier
        }, trailingColor = if (list.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, isFirst = index == 0, isLast = index == lists.lastIndex)
    }
}
