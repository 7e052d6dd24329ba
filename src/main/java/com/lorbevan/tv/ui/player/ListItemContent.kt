/*
 * Renders one loaded list as an OptionButton, selected when its id equals currentListId. Its
 * activate action, remembered per callback and list, runs on click and is stored in
 * focusedActivateDelegate whenever the row gains focus.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.lorbevan.tv.ui.channels.LoadedList

internal class ListItemContent(
    private val items: List<LoadedList>,
    private val onListSelected: (String) -> Unit,
    private val currentListId: String?,
    private val targetIndex: Int,
    private val firstFocusRequester: FocusRequester,
    private val focusedActivateDelegate: MutableState<() -> Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val list = items[index]
        val activate = remember(onListSelected, list) { ListActivateAction(onListSelected, list) }
        OptionButton(
            label = list.name,
            selected = list.id == currentListId,
            onClick = activate,
            modifier = (
                if (index == targetIndex) {
                    Modifier.focusRequester(firstFocusRequester)
                } else {
                    Modifier
                }
            ).onFocusChanged(remember(activate) { ListFocusListener(activate, focusedActivateDelegate) }),
        )
    }
}
