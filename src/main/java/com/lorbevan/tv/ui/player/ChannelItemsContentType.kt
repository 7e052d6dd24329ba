/*
 * Adapts a per-channel content-type function to index form by reading the channel at that index
 * from items.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.Channel

private class ChannelItemsContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
