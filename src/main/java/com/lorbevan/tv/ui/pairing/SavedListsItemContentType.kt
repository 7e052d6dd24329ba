package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

/**
 * Every row reports null, so all rows share one content type.
 */
class SavedListsItemContentType(private val items: List<SavedPlaylist>) : (Int) -> Any? {
    // The item is read only for its bounds check; rows have no content type.
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
