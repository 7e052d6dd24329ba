/*
 * Renders one channel row of a lazy list as an OptionButton, taking the channel from items by
 * index and marking it selected when its id equals currentChannelId. One ChannelActivateAction per
 * row runs on click and, through a ChannelFocusListener, is written into focusedActivateDelegate
 * whenever the row gains focus. Rows chosen for initial focus carry the shared
 * firstFocusRequester.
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

import com.lorbevan.tv.data.model.Channel

internal class ChannelItemContent(
    private val items: List<Channel>,
    private val hasCurrentChannel: Boolean,
    private val currentChannelId: String?,
    private val channels: List<Channel>,
    private val onChannelSelected: (Channel) -> Unit,
    private val firstFocusRequester: FocusRequester,
    private val focusedActivateDelegate: MutableState<() -> Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items and channels are separate lists; the no-current-channel fallback compares by
        // identity with the first element of channels, so a row matches only if it is that same
        // object.
        val channel = items[index]
        // Initial focus goes to the current channel, or to the first one when none is playing.
        val requestInitialFocus = if (hasCurrentChannel) channel.id == currentChannelId else channel === channels.firstOrNull()
        // Keyed on callback and channel so the action stays the same instance across
        // recompositions; the focus listener below is in turn remembered on this instance.
        val activate = remember(onChannelSelected, channel) { ChannelActivateAction(onChannelSelected, channel) }
        OptionButton(
            label = channel.name,
            selected = channel.id == currentChannelId,
            onClick = activate,
            modifier = (
                if (requestInitialFocus) {
                    Modifier.focusRequester(firstFocusRequester)
                } else {
                    Modifier
                }
            ).onFocusChanged(remember(activate) { ChannelFocusListener(activate, focusedActivateDelegate) }),
            focusable = true,
            logoUrl = channel.logoUrl,
        )
    }
}
