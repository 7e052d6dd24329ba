/*
 * Binds a channel to the callback as a no-argument click handler.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.Channel

internal fun epgGridChannelSelected(onChannelSelected: (Channel) -> Unit, channel: Channel): () -> Unit = {
    onChannelSelected(channel)
}
