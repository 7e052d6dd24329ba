/*
 * Renders one group row of the channel picker as an OptionButton labelled with the group key. The
 * row is selected when its key equals currentGroupKey. Clicks and focus changes both go to the
 * same selection callback.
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

@Composable
internal fun LazyItemScope.channelPickerGroupItem(
    items: List<Map.Entry<String, List<Any>>>,
    index: Int,
    onGroupSelected: (Map.Entry<String, List<Any>>) -> Unit,
    currentGroupKey: String?,
    focusTargetIndex: Int,
    firstItemFocusRequester: FocusRequester,
    navigatingByFocus: MutableState<Boolean>,
) {
    val group = items[index]
    // Keyed on the callback and the group, so the lambda stays stable across recompositions and
    // the focus handler is rebuilt only when one of them changes.
    val onSelected = remember(onGroupSelected, group) {
        { onGroupSelected(group) }
    }
    val selected = group.key == currentGroupKey

    OptionButton(
        label = group.key,
        selected = selected,
        onClick = onSelected,
        modifier = Modifier
            .then(if (index == focusTargetIndex) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
            .onFocusChanged(remember(onSelected) {
                focusActivateHandler(
                    activate = onSelected,
                    navigatingByFocus = navigatingByFocus,
                )
            }),
    )
}
