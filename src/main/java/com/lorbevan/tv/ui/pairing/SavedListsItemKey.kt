/*
 * Turns an index into a lazy-list key by passing the index and its playlist to key.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

class SavedListsItemKey(private val key: (Int, SavedPlaylist) -> Any, private val items: List<SavedPlaylist>) :
    (Int) -> Any {
    override fun invoke(it: Int): Any = key(it, items[it])
}
