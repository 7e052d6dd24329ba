package com.lorbevan.tv.ui.channels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers of the channel list screen: toggling a channel's favorite state, reading and writing the
// screen's focus and selection state, and the left-key handling that moves focus back one column.
private fun toggleFavorite(scope: CoroutineScope, repository: SettingsRepository, state: State<Set<String>>, channel: Channel) {
        // Membership is read inside the coroutine, so the new favorite value is the inverse of the
        // set as it stands when the coroutine runs.
        scope.launch { repository.setFavorite(channel.id, channel.id !in favoriteIds(state)) }
    }

private fun openListId(state: MutableState<String?>): String? = state.value

private fun openCountry(state: MutableState<String?>): String? = state.value

private fun openGroup(state: MutableState<String?>): String? = state.value

private fun selectedChannelId(state: MutableState<String?>): String? = state.value

private fun selectedGroup(state: MutableState<String?>): String? = state.value

private fun wantsListColumn(state: MutableState<Boolean>): Boolean = state.value

private fun setWantsListColumn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showListColumn(state: MutableState<Boolean>): Boolean = state.value

private fun setShowListColumn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusZone(state: MutableState<FocusZone>): FocusZone = state.value

private fun goBackOneLevel(
    showGroupColumn: Boolean,
    showCountryColumn: Boolean,
    showListColumn: Boolean,
    wantsListColumnValue: Boolean,
    focusZone: MutableState<FocusZone>,
    groupFocus: FocusRequester,
    countryFocus: FocusRequester,
    listFocus: FocusRequester,
    openGroup: MutableState<String?>,
    openCountry: MutableState<String?>,
    openListId: MutableState<String?>,
) {
    when (focusZone(focusZone)) {
        // The innermost visible column wins. If no column is shown, the key does nothing.
        FocusZone.CHANNELS -> when {
            // A requester not attached to a composed node throws, and runCatching turns that into
            // a no-op.
            showGroupColumn -> runCatching { groupFocus.requestFocus() }
            showCountryColumn -> runCatching { countryFocus.requestFocus() }
            showListColumn -> runCatching { listFocus.requestFocus() }
            else -> Unit
        }
        FocusZone.GROUP -> {
            setOpenGroup(openGroup, null)
            // Leaving the group column closes the open group and moves focus to the country column.
            runCatching { countryFocus.requestFocus() }
        }
        FocusZone.COUNTRY -> {
            setOpenCountry(openCountry, null)
            // Focus moves to the list column only when it is wanted. Otherwise only the country is
            // closed.
            if (wantsListColumnValue) runCatching { listFocus.requestFocus() }
        }
        // The list column is the outermost level here, so it only closes the open list and
        // requests no focus.
        FocusZone.LIST -> setOpenListId(openListId, null)
    }
}

private fun selectChannelFromGroup(
    onSelect: (Channel) -> Unit,
    selectedChannelId: MutableState<String?>,
    channel: Channel,
) {
    // The selection is stored before the callback, so the callback sees the new id.
    setSelectedChannelId(selectedChannelId, channel.id)
    onSelect(channel)
}

private fun selectChannelFromList(
    onSelect: (Channel) -> Unit,
    selectedChannelId: MutableState<String?>,
    channel: Channel,
) {
    setSelectedChannelId(selectedChannelId, channel.id)
    onSelect(channel)
}

// Consumes every left key-down. Only the first press of a hold acts: at the true edge it escapes
// to the rail, otherwise it goes back one column.
private fun leftKeyModifier(
    onEscapeToRail: () -> Unit,
    showGroupColumn: Boolean,
    showCountryColumn: Boolean,
    showListColumn: Boolean,
    wantsListColumnValue: Boolean,
    focusZone: MutableState<FocusZone>,
    groupFocus: FocusRequester,
    countryFocus: FocusRequester,
    listFocus: FocusRequester,
    openGroup: MutableState<String?>,
    openCountry: MutableState<String?>,
    openListId: MutableState<String?>,
    isTrueEdge: Boolean,
): Modifier = Modifier.onPreviewKeyEvent { event ->
    if (event.key != Key.DirectionLeft || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Repeats still reach the final true, so holding left never lets the default focus search move
    // focus past this handler.
    if (event.nativeKeyEvent.repeatCount == 0) {
        if (isTrueEdge) onEscapeToRail() else goBackOneLevel(
            showGroupColumn,
            showCountryColumn,
            showListColumn,
            wantsListColumnValue,
            focusZone,
            groupFocus,
            countryFocus,
            listFocus,
            openGroup,
            openCountry,
            openListId,
        )
    }
    true
}
