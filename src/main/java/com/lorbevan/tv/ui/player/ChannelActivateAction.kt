/*
 * Wraps a channel and its selection callback as a no-argument action that hands that same channel
 * to the callback.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.Channel

internal class ChannelActivateAction(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
