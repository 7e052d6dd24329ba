package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.ui.theme.background

/** Shape of the navigation rows and of their focus border. */
private val NAV_ROW_SHAPE = RoundedCornerShape(10.dp)

/** Selects a loaded list and clears the group and type picks below it. */
private fun BoxScope.selectLoadedList(
    moveFocus: Boolean,
    selectedListId: MutableState<String?>,
    selectedGroup: MutableState<String?>,
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    list: LoadedList,
) {
    // A new list makes the old group and type picks stale, so both are reset together.
    selectedListId.value = list.id
    selectedGroup.value = null
    selectedType.value = null
    if (moveFocus) {
        // requestFocus throws if the requester is not attached to a composed node yet; runCatching
        // drops that so the selection still sticks.
        runCatching { focusRequester.requestFocus() }
    }
}

/** Selects a group and clears the type pick below it. */
private fun BoxScope.selectGroup(
    moveFocus: Boolean,
    selectedGroup: MutableState<String?>,
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    group: String,
) {
    // The previous group's type no longer applies, so it is cleared.
    selectedGroup.value = group
    selectedType.value = null
    if (moveFocus) {
        runCatching { focusRequester.requestFocus() }
    }
}

/** Selects a type and always moves focus on. */
private fun BoxScope.selectType(
    selectedType: MutableState<String?>,
    focusRequester: FocusRequester,
    type: String,
) {
    selectedType.value = type
    runCatching { focusRequester.requestFocus() }
}

/** Remembers the clicked channel before handing it on. */
private fun onChannelClick(
    onChannelSelected: (Channel) -> Unit,
    lastChannelId: MutableState<String?>,
    channel: Channel,
) {
    // The id is stored before the callback, so it is recorded even if the callback throws.
    lastChannelId.value = channel.id
    onChannelSelected(channel)
}

@Composable
private fun NavListRow(
    title: String,
    trailingText: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingColor: Color = MaterialTheme.colorScheme.primary,
    isFirst: Boolean = false,
    isLast: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    // A focused, unselected row turns white, so the trailing text must drop trailingColor.
    val focusFill = focused && !selected
    // A selected row keeps its primary fill when focused, so this border is its only focus cue.
    val emphasized = selected && focused
    // Focus does not enlarge the row, so rows never overlap; colors and border show focus instead.
    Button(
        onClick = onClick,
        scale = ButtonDefaults.scale(
            focusedScale = 1f,
        ),
        // Transparent at rest; primary for the active row, white for the
        // focused one.
        colors = ButtonDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = if (selected) MaterialTheme.colorScheme.primary else Color.White,
            focusedContentColor = if (selected) MaterialTheme.colorScheme.onPrimary else background,
        ),
        shape = ButtonDefaults.shape(shape = NAV_ROW_SHAPE),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        modifier = modifier
            .fillMaxWidth()
            .then(if (emphasized) Modifier.border(2.dp, Color.White, NAV_ROW_SHAPE) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                when {
                    // Right activates the row on key-up and is always consumed.
                    event.key == Key.DirectionRight -> {
                        // Key-down is consumed too, so focus does not move right; acting only on
                        // key-up gives one click per press even when the key repeats.
                        if (event.type == KeyEventType.KeyUp) onClick()
                        true
                    }
                    // Up from the first or down from the last row stops
                    // (consumed, nothing downstream moves).
                    event.key == Key.DirectionUp && isFirst -> true
                    event.key == Key.DirectionDown && isLast -> true

                    else -> false
                }
            },
    ) {
        Text(
            text = title,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // Color.Unspecified falls back to the button's content color, keeping the text readable on
        // the primary or white fill.
        Text(
            text = trailingText,
            color = if (selected || focusFill) Color.Unspecified else trailingColor,
            maxLines = 1,
        )
    }
}
