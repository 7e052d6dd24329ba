/*
 * Adapts a key function taking index and list to index-only form by reading the list at that index
 * from items.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.ui.channels.LoadedList

private class ListItemsIndexedKey(
    private val key: (Int, LoadedList) -> Any?,
    private val items: List<LoadedList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(index, items[index])
}
