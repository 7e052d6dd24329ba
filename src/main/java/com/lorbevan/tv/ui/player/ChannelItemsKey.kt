/*
 * Turns a per-channel key function into an index-based one by reading the channel at that index
 * from items.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.Channel

private class ChannelItemsKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
